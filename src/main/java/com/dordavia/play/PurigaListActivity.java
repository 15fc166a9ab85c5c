/*
 * Shows the images of one Ticket as a two-column thumbnail grid and lets the user spend tickets to
 * unlock them or save them all, buying more tickets through Google Play when short. purigaInfo is
 * the shared state: it comes from the saved state or the launching intent, is replaced by
 * PurigaInfoTask results, and has its ticket count rewritten by purchase verification on worker
 * threads. Those threads post MSG_TICKET_CHANGED to the handler, so the icon and button refresh on
 * the UI thread. Purchases go through BillingClient (purchaseProduct, launchBillingFlow,
 * purchaseListener, processPurchases, consumePurchase), while BillingHelper records go through
 * inventoryListener, processTickets and consumeListener. progressDialog is shown before each
 * asynchronous step and dismissed in its callback.
 */
package com.dordavia.play;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.dordavia.BrowserActivity;
import com.dordavia.view.BannerView;
import com.dordavia.view.HeaderView;
import com.dordavia.view.LoadingDialog;

import app.billing.ApiError;
import app.billing.BillingHelper;
import app.billing.Inventory;
import app.billing.PurchaseRecord;
import app.billing.PurchaseVerifier;
import app.billing.TicketSelectorFragment;

import app.config.PrefsHelper;
import app.ticket.Ticket;
import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.JsonUtils;
import app.util.Tracker;

import dialog.AlertDialogFragment;
import dialog.PurchaseExplainDialog;
import dialog.WebDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.recruit_mp.android.headerfootergridview.HeaderFooterGridView;

import org.json.JSONObject;

/**
 * プリ画一覧の画面です。
 */
public class PurigaListActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ImageDownloadTask.OnTaskFinishedListener, ThumbnailAdapter.OnItemStateChangedListener {
	private static final String TAG = "PurigaListActivity";
	/**
	 * Ids switched on by onCreateDialog and onPrepareDialog; the activity also calls
	 * onCreateDialog directly and shows the result, so those calls build a fresh dialog each time.
	 */
	private static final int DIALOG_LOAD_FAILED					= 0;
	private static final int DIALOG_NO_PURIGA					= 1;
	private static final int DIALOG_PROGRESS					= 3;
	private static final int DIALOG_LACK_OF_TICKET				= 5;
	private static final int DIALOG_DOWNLOAD_COMPLETED 			= 6;
	private static final int DIALOG_DOWNLOAD_CONFIRM 			= 7;
	private static final int DIALOG_INAPP_ERROR         		= 8;

	/**
	 * what values for the handler below; MSG_TOGGLE_BANNER carries a Boolean in obj giving the
	 * wanted visibility of expireText.
	 */
	private static final int MSG_TOGGLE_BANNER = 0;
	private static final int MSG_TICKET_CHANGED = 1;

	/**
	 * Built and connected in initBilling; queryPurchases, purchaseProduct and consumePurchase all
	 * use this one client.
	 */
	private BillingClient billingClient;
	int selectedIndex = 0;
	/**
	 * Receives productIds and the inapp type once billing setup finishes.
	 */
	SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
	List<String> productIds = new ArrayList<>();

	private HeaderFooterGridView gridView;
	private SwipeRefreshLayout swipeRefresh;
	private BannerView bannerView;
	private View footerView;
	private Button actionButton;
	private ImageView ticketImage;
	private TextView expireText;

	/**
	 * Central state of the screen: image paths, paid flag, ticket count, selection and seal id.
	 * Reassigned after a successful load and saved across recreation under the key read in
	 * onCreate.
	 */
	private Ticket purigaInfo;
	private PurigaInfoTask loadTask;
	private ImageDownloadTask saveTask;
	/**
	 * Shared by every asynchronous flow here; callers show it before starting work and callbacks
	 * dismiss it, so one flow can hide it while another is still running.
	 */
	private LoadingDialog progressDialog;
	/**
	 * Set to null by disposeIabHelper; callbacks test for null and stop, and showTicketSelector
	 * refuses to buy without it.
	 */
	private BillingHelper iabHelper;

	/**
	 * Computed once in onCreate and reused by every later setupAdapter call so rebuilt grids keep
	 * the same thumbnail size.
	 */
	private int columnWidth;

	/**
	 * Creates the client with purchaseListener as the receiver of purchase results and pending
	 * one-time purchases enabled, then connects asynchronously.
	 */
	public void initBilling() {
		billingClient = BillingClient.newBuilder(this).setListener(purchaseListener)  //設置購買監聽
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Once connected, registers the three ticket product ids and asks for purchases
				// the store still holds, so unconsumed purchases get credited when the screen
				// opens.
				Log.i("测试", "GooglePlay准备就绪");
				// 添加商品ID
				productIds.add("seal_ticket_6");
				productIds.add("seal_ticket_2");
				productIds.add("seal_ticket");
				// 商品ID
				queryBuilder.setSkusList(productIds).setType("inapp");
				// 查询已购买商品
				queryPurchases();
			}
		});
	}

	//监听商品购买结果
	private PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> {
		// Code 0 is BillingResponseCode.OK; any other code, or a null list, leads to no action.
		if (billingResult.getResponseCode() == 0 && purchases != null) {
			for (Purchase purchase : purchases) {
				processPurchases(purchases);
			}
		} else {
			billingResult.getResponseCode();
		}
	};

	/**
	 * Asks for in-app purchases only; the callback hands the result straight to
	 * handleInappPurchases.
	 */
	private void queryPurchases() {
		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType("inapp").build()
				, (billingResult, list) -> {
					handleInappPurchases(billingResult, list);
				}
		);
	}

	/**
	 * An empty list does nothing; the response code is not checked and the list is expected to be
	 * non-null.
	 */
	private void handleInappPurchases(BillingResult billingResult, List<Purchase> purchases) {
		if (purchases.size() != 0) {  //商品有已購買紀錄
			processPurchases(purchases);
		}
	}

	/**
	 * Receives BillingHelper.queryInventory results from setupBilling and from the retry button;
	 * keeps only inapp records and sends them to processTickets, or shows the failure code through
	 * showErrorMessage.
	 */
	private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryFinished(ApiError result, Inventory inventory) {
			AppLog.debug(TAG, "Query inventory finished. " + result);
			progressDialog.dismiss();

			// The progress dialog is dismissed first so it never stays on screen after the helper
			// has been disposed.
			if (null == iabHelper) return;

			if (result.isSuccess()) {
				List<PurchaseRecord> purchaseList = inventory.getPurchases();
				List<PurchaseRecord> inappList = new ArrayList<PurchaseRecord>();
				for (PurchaseRecord item : purchaseList) {
					if (item.getItemType().equals("inapp")) {
						inappList.add(item);
					}
				}

				if (!inappList.isEmpty()) {
					processTickets(inappList);
				}
			} else {
				showErrorMessage(result.getResponse());
			}
		}
	};

	/**
	 * Null details come from a failed or empty product query in purchaseProduct and show the
	 * connection-error message via code 3.
	 */
	private void launchBillingFlow(ProductDetails productDetails) {
		if (productDetails == null) {

			showErrorMessage(3);

		} else {

			BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams
					.newBuilder();
			productDetailsParamsBuilder.setProductDetails(productDetails);

			// attach the offer token when one is available
			ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
			// The one-time offer token is attached only when the details carry one; otherwise the
			// flow is launched with the product alone.
			if (offerDetails != null && offerDetails.getOfferToken() != null) {
				productDetailsParamsBuilder.setOfferToken(offerDetails.getOfferToken());
			}

			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections
					.singletonList(
							productDetailsParamsBuilder.build()
					);

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.build();

			// The outcome is not returned here; it arrives later in purchaseListener.
			billingClient.launchBillingFlow(this, billingFlowParams);

		}
	}

	/**
	 * Receives BillingHelper.consumeAll results from processTickets and shows one message per
	 * result, so a success code also produces the completion dialog.
	 */
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
		@Override
		public void onConsumeFinished(List<PurchaseRecord> purchases, List<ApiError> results) {
			AppLog.debug(TAG, "Consumption multi finished. Purchases: " + purchases + ", results: " + results);
			progressDialog.dismiss();

			if (null == iabHelper) return;

			for (ApiError result : results) {
				showErrorMessage(result.getResponse());
			}
		}
	};

	/**
	 * Order matters: views and billing are set up before purigaInfo is read, and when neither
	 * saved state nor intent supplies it the activity finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug(TAG, "onCreate");

		setContentView(R.layout.purigalist_activity);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Pull-to-refresh stays off until onItemStateChanged reports a change from the adapter.
		swipeRefresh.setEnabled(false);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshList();
			}
		});

		gridView = (HeaderFooterGridView)findViewById(R.id.puriga_item_list);
		actionButton = (Button)findViewById(R.id.action);
		ticketImage = (ImageView)findViewById(R.id.ticket_image);
		expireText = (TextView)findViewById(R.id.explain_expired);

		initBilling();

		int columnNum = 2;
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int spacing = (int) getResources().getDimension(R.dimen.thumbnail_spacing);
		// Example: a 1080 px wide screen with 16 px spacing and 2 columns gives (1080 - 3 * 16) /
		// 2 = 516 px per column.
		columnWidth = calcColumnWidth(dm.widthPixels, columnNum, spacing);
		gridView.setColumnWidth(columnWidth);
		gridView.setVerticalSpacing(spacing);
		gridView.setHorizontalSpacing(spacing);
		// Padding equal to the spacing supplies the two outer gaps counted in calcColumnWidth's
		// (columnNum + 1) spacings.
		gridView.setPadding(spacing, spacing, spacing, spacing);
		gridView.setNumColumns(columnNum);

		gridView.setOnItemClickListener(this);

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.puriga_footer, null);
		footerView.setVisibility(View.GONE);
		// Though inflated from the footer layout, it is added as the first non-selectable header;
		// it stays hidden until hasRemaining is true, and both headers shift item positions in
		// onItemClick.
		gridView.addHeaderView(footerView, null, false);

		bannerView = new BannerView(this);
		int bannerHeight = (int) getResources().getDimension(R.dimen.banner_height);
		bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight));
		gridView.addHeaderView(bannerView, null, false);

		progressDialog = new LoadingDialog(this);

		HeaderView headerView = (HeaderView)findViewById(R.id.header);
		headerView.setStyle(HeaderView.HeaderStyle.BACK);
		headerView.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerView.setSecondAction(R.drawable.acn_ticket,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTicket(v);
			}
		});

		// Saved state takes precedence over the intent extra so a recreated activity keeps results
		// loaded since launch.
		if(null != savedInstanceState) {
			purigaInfo = savedInstanceState.getParcelable("com.dordavia.puriga_info");
		} else {
			purigaInfo = getIntent().getParcelableExtra("com.dordavia.puriga_info");
		}

		// Runs before the null check, so billing setup starts even on the path that finishes
		// immediately.
		setupBilling();

		if(null != purigaInfo) {
			// With no images no adapter is set and only the invalid-data alert appears; the
			// banner, expiry text and notification still run.
			if(purigaInfo.getImageCount() > 0) {
				setupAdapter(purigaInfo, columnWidth);
				if(hasRemaining()) {
					footerView.setVisibility(View.VISIBLE);
				}
			} else {
				AlertDialogFragment.newInstance(null, getString(R.string.download_alert_invalid_data), getString(android.R.string.ok), null)
						.show(getSupportFragmentManager(), "AlertDialogFragment");
			}

			if(TextUtils.isEmpty(purigaInfo.getNotificationBannerUrl())) {
				bannerView.setVisibility(View.GONE);
			} else {
				Uri.Builder builder = Uri.parse(purigaInfo.getNotificationBannerUrl()).buildUpon();
				// The banner URL gets display=list appended before loading; an empty URL hides the
				// banner instead.
				builder.appendQueryParameter("display", "list");
				bannerView.loadUrl(builder.toString());
			}

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// A null closing date shows "----" in place of the formatted "yyyy-MM-dd HH:mm" value.
			String text = String.format(getString(R.string.purigalist_ticket_expired), (null != purigaInfo.getClosed() ? df.format(purigaInfo.getClosed()) : "----"));
			expireText.setText(text);

			// Hides the expiry text automatically five seconds after the screen opens.
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TOGGLE_BANNER, Boolean.FALSE), 5000);

			if(null != purigaInfo.getNotificationUrl()) {
				WebDialogFragment.newInstance(purigaInfo.getNotificationUrl(),null)
						.show(getSupportFragmentManager(),"WebDialogFragment");
			}
		} else {
			AppLog.error(TAG, "Intent is invalid");
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.debug(TAG, "onStart");

		Tracker.reportAction("プリ画Get一覧画面");

		updateTicketView();

		// The explanation appears only for unpaid tickets, until the user dismisses it with the
		// box ticked; the tag lookup prevents a second copy on each onStart.
		if(!PrefsHelper.getBoolean(this,"exp_purchase") && !purigaInfo.isPaid() && null == getSupportFragmentManager().findFragmentByTag("PurchaseExplainDialog")) {
			PurchaseExplainDialog explain = PurchaseExplainDialog.newInstance();
			explain.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PrefsHelper.putBoolean(PurigaListActivity.this, "exp_purchase", explain.isChecked());
				}
			});
			explain.show(getSupportFragmentManager(),"PurchaseExplainDialog");
		}

		DeviceUtils.ensureStoragePermission(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLog.debug(TAG, "onStop");

		// Both background tasks are cancelled and dropped on stop, so their results are not
		// delivered to a hidden screen.
		if (null != saveTask) {
			saveTask.cancel(true);
			saveTask = null;
		}

		if(null != loadTask) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.debug(TAG, "onDestroy");

		// Disposing here and nulling the field makes any late BillingHelper callback return early.
		disposeIabHelper();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.debug(TAG, "onActivityResult req:" + requestCode + " result:" + resultCode + " data:" + data);
		// Only request code 1 is forwarded to BillingHelper; other results are just logged.
		if (requestCode == 1 && null != iabHelper) {
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("com.dordavia.puriga_info", purigaInfo);

		AppLog.debug(TAG, "onSaveInstanceState info:"+purigaInfo.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		purigaInfo = state.getParcelable("com.dordavia.puriga_info");

		AppLog.debug(TAG, "onRestoreInstanceState info:"+purigaInfo.toString());
	}

	/**
	 * Every case except DIALOG_PROGRESS reads "com.dordavia.message" from args, so args must not
	 * be null for them; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder;
		Dialog dialog = null;
		switch (id) {
			case DIALOG_DOWNLOAD_CONFIRM:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(args.getString("com.dordavia.message"));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				dialog = builder.create();
				break;

			case DIALOG_DOWNLOAD_COMPLETED:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(args.getString("com.dordavia.message"));
				builder.setPositiveButton(android.R.string.ok, null);
				dialog = builder.create();
				// Closing the completion dialog starts saving all images and fades and enlarges
				// the ticket icon for 800 ms, then redraws it with the updated count.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						saveAll();
						AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
						ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
								ticketImage.getWidth()/2, ticketImage.getHeight()/2);
						AnimationSet animationSet = new AnimationSet(true);
						animationSet.addAnimation(alphaAnimation);
						animationSet.addAnimation(scaleAnimation);
						animationSet.setDuration(800);
						animationSet.setInterpolator(new DecelerateInterpolator());
						animationSet.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								updateTicketView();
							}
						});
						ticketImage.startAnimation(animationSet);
					}
				});
				break;

			// Cannot be cancelled by back or outside touch; the only way out is OK, which closes
			// the activity.
			case DIALOG_LOAD_FAILED:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.purigalist_load_error));
				builder.setMessage(args.getString("com.dordavia.message"));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				break;

			case DIALOG_LACK_OF_TICKET:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(args.getString("com.dordavia.message"));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showTicketSelector();
					}
				});
				builder.setNegativeButton(R.string.cancel,null);
				dialog = builder.create();
				break;

			case DIALOG_NO_PURIGA:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(args.getString("com.dordavia.message"));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setMessage(getString(R.string.purigalist_downloading));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				break;

			case DIALOG_INAPP_ERROR:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(args.getString("com.dordavia.message"));
				// Retry repeats the inventory query only while the helper is alive; otherwise the
				// button just closes the dialog.
				builder.setPositiveButton(R.string.again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (null != iabHelper) {
							// re-query
							iabHelper.queryInventory(inventoryListener);
							progressDialog.show();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
			case DIALOG_LOAD_FAILED:
			case DIALOG_LACK_OF_TICKET:
			case DIALOG_DOWNLOAD_CONFIRM:
			case DIALOG_DOWNLOAD_COMPLETED:
			case DIALOG_NO_PURIGA:
			case DIALOG_INAPP_ERROR:
				((AlertDialog)dialog).setMessage(args.getString("com.dordavia.message"));
				break;

			default:
				break;
		}
	}

	/**
	 * Created on the UI thread during construction, so messages sent from the verification threads
	 * are handled there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_TOGGLE_BANNER:
					// Unboxes the Boolean sent in obj; a message without it would fail here.
					boolean isVisible = (Boolean)msg.obj;
					toggleBanner(isVisible);
					break;

				case MSG_TICKET_CHANGED:
					updateTicketView();
					// Grows the icon to 1.5x and back once (two 500 ms runs, the second reversed)
					// to draw attention to the new count.
					Animation animation = new ScaleAnimation(1,1.5f,1,1.5f,
							ticketImage.getWidth()/2,ticketImage.getHeight()/2);
					animation.setDuration(500);
					animation.setRepeatCount(1);
					animation.setRepeatMode(Animation.REVERSE);
					ticketImage.startAnimation(animation);
					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onItemStateChanged() {
		// Called by the adapter; from then on a pull triggers refreshList.
		swipeRefresh.setEnabled(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each header fills a whole row, so headers take headerCount * numColumns positions; with
		// 2 headers and 2 columns, clicked position 5 becomes image 1.
		position -= gridView.getHeaderViewCount() * gridView.getNumColumns();
		// Paid tickets open any image at its grid index; unpaid ones open only images listed in
		// getSelected, passing the index within that array rather than the grid position.
		if(purigaInfo.isPaid()) {
			Intent intent = new Intent(PurigaListActivity.this, PurigaViewActivity.class);
			intent.putExtra("com.dordavia.puriga_info", purigaInfo);
			intent.putExtra("com.dordavia.puriga_index", position);
			startActivity(intent);
		} else {
			int[] selected = purigaInfo.getSelected();
			if(null != selected) {
				for(int i=0;i<selected.length;i++) {
					if(position == selected[i]) {
						Intent intent = new Intent(PurigaListActivity.this, PurigaViewActivity.class);
						intent.putExtra("com.dordavia.puriga_info", purigaInfo);
						intent.putExtra("com.dordavia.puriga_index", i);
						startActivity(intent);
					}
				}
			}
		}
	}

	@Override
	public void onTaskFinished(ArrayList<ImageDownloadTask.DownloadResult> downloadResults) {
		AppLog.debug(TAG, "onSaveFinished save num:"+downloadResults.size());

		saveTask = null;
		String message;
		// Fewer results than images leads to the congratulation message; otherwise the worst
		// status wins, e.g. statuses 0, 1, 2 end as 2 and show the server-failure message.
		if(purigaInfo.getImageCount() <= downloadResults.size()) {
			// keep the most severe status: 3 over 2 over 1 over 0
			int resultCode = 0;
			for(ImageDownloadTask.DownloadResult result : downloadResults) {
				if (1 == result.status) {
					if (0 == resultCode) {
						resultCode = 1;
					}
				} else if (2 == result.status) {
					// Status 2 may replace 0 or 1 but never 3, which always stays once seen.
					if (3 != resultCode) {
						resultCode = 2;
					}
				} else if (3 == result.status) {
					resultCode = 3;
				}
			}

			switch(resultCode) {
				case 1:
					message = getString(R.string.download_alert_notfound);
					break;
				case 2:
					message = getString(R.string.download_alert_server_fail);
					break;
				case 3:
					message = getString(R.string.download_alert_storage_fail);
					break;
				default:
					message = String.format(getString(R.string.download_alert_completed),purigaInfo.getSealId());
					break;
			}

		} else {
			message = getString(R.string.download_alert_congrats);
		}
		if(null != message) {
			AlertDialogFragment.newInstance(null, message, getString(android.R.string.ok), null)
					.show(getSupportFragmentManager(),"AlertDialogFragment");
		}

		updateTicketView();
	}

	/**
	 * 1 means the ticket is paid; the action button and updateButton branch on this value.
	 */
	private int getOwnedFlag() {
		return purigaInfo.isPaid() ? 1 : 0;
	}

	private String getUuid(String productId) {
		return PrefsHelper.getString(this,"uuid");
	}

	/**
	 * A column count of zero or below returns 0 instead of dividing by zero.
	 */
	private int calcColumnWidth(int totalWidth, int columnNum, int spacing) {
		int w;
		if(0 < columnNum) {
			w = (totalWidth - ((columnNum+1) * spacing)) / columnNum;
		} else {
			w = 0;
		}
		return w;
	}

	/**
	 * A new adapter is created on each call, so item state held by the previous adapter is
	 * dropped.
	 */
	private void setupAdapter(Ticket info, int width) {
		ArrayList<String> images = info.getImages();
		ArrayList<ThumbnailAdapter.ThumbnailItem> items = new ArrayList<ThumbnailAdapter.ThumbnailItem>();
		for(String path : images) {
			items.add(new ThumbnailAdapter.ThumbnailItem(path));
		}

		ThumbnailAdapter adapter = new ThumbnailAdapter(this, info, items, width);
		adapter.setListener(this);
		gridView.setAdapter(adapter);
	}

	/**
	 * Setup is asynchronous; success queries the inventory behind the progress dialog, failure
	 * disposes the helper so purchases later report the connection error.
	 */
	private void setupBilling() {
		String key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		iabHelper = new BillingHelper(this, key);
		iabHelper.setDebugLogging(AppLog.isDebug());
		iabHelper.startSetup(new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(final ApiError result) {
				AppLog.debug(TAG, "Setup finished. " + result);

				if(null == iabHelper) return;

				if(result.isSuccess()) {
					iabHelper.queryInventory(inventoryListener);

					progressDialog.show();
				} else {
					disposeIabHelper();
				}
			}
		});
	}

	private void disposeIabHelper() {
		if(null != iabHelper) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

	/**
	 * Without any tickets this returns silently; the caller is expected to have checked the count.
	 */
	private void startDownload() {
		if(purigaInfo.getTicket() <= 0) {
			return;
		}

		// Mode 1 is passed with the activity context; on success the new info replaces purigaInfo
		// and the completion dialog's dismissal starts saveAll.
		loadTask = new PurigaInfoTask(this, 1);
		loadTask.setListener(new PurigaInfoTask.PurigaInfoListener() {
			@Override
			public void onInfoLoaded(Ticket info) {
				progressDialog.dismiss();

				// A null result or a finishing activity skips all UI work; only the progress
				// dialog is dismissed.
				if (null != info && !isFinishing()) {
					if (!info.hasError()) {
						purigaInfo = info;
						setupAdapter(purigaInfo, columnWidth);

						Bundle args = new Bundle();
						args.putString("com.dordavia.message", String.format(getString(R.string.purigalist_ticket_success),purigaInfo.getSealId()));
						onCreateDialog(DIALOG_DOWNLOAD_COMPLETED, args).show();
					} else {
						AlertDialogFragment.newInstance(null, getString(R.string.purigathumb_purchase_failed), getString(android.R.string.ok), null)
								.show(getSupportFragmentManager(),"AlertDialogFragment");
					}
				}
			}

			@Override
			public void onRedirect(Uri uri) {
				progressDialog.dismiss();

				Intent intent = new Intent(PurigaListActivity.this, BrowserActivity.class);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		// The load is keyed by the current seal id, and the progress dialog is shown right after
		// starting it.
		loadTask.execute(purigaInfo.getSealId());

		progressDialog.show();
		Tracker.reportEvent("プリ画Get一覧画面", "ボタン", "コイン使用",0L);
	}
	/**
	 * Example: 6 images with a type of 4 gives true and shows the footer; 4 images with type 4
	 * gives false.
	 */
	private boolean hasRemaining() {
		return purigaInfo.getImageCount() > purigaInfo.getType();
	}

	/**
	 * Maps store response codes to messages: 0 completion, 3 and 4 connection error, 6 store
	 * error, 7 already owned; any other code shows nothing.
	 */
	private void showErrorMessage(int result) {
		String message = null;
		switch(result) {
			case 0:
				message = getString(R.string.store_completed);
				break;

			case 3:
			case 4:
				message = getString(R.string.store_connection_error);
				break;
			case 6:
				message = getString(R.string.store_error);
				break;
			case 7:
				message = getString(R.string.store_already_owned);
				break;
			default:
				break;
		}

		if(null != message) {
			AlertDialogFragment.newInstance(null, message, getString(android.R.string.ok), null)
					.show(getSupportFragmentManager(),"AlertDialogFragment");
		}
	}

	/**
	 * Uses mode 0 and the application context; a result with an error keeps the old purigaInfo,
	 * but the grid is rebuilt either way.
	 */
	private void refreshList() {
		loadTask = new PurigaInfoTask(getApplicationContext(), 0);
		loadTask.setListener(new PurigaInfoTask.PurigaInfoListener() {
			@Override
			public void onInfoLoaded(Ticket info) {
				progressDialog.dismiss();
				// A null info (the load was cancelled) is ignored.
				if(null == info) {
					return;
				}
				if(null == info.getError()) {
					purigaInfo = info;
				}

				// When nothing remains to load, the footer is hidden and pull-to-refresh is
				// switched off again.
				if(!hasRemaining()) {
					footerView.setVisibility(View.GONE);
					swipeRefresh.setEnabled(false);
				}

				setupAdapter(purigaInfo, columnWidth);
			}

			@Override
			public void onRedirect(Uri uri) {
				progressDialog.dismiss();
				Intent intent = new Intent(PurigaListActivity.this, BrowserActivity.class);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		loadTask.execute(purigaInfo.getSealId());

		// The swipe spinner is stopped at once because the progress dialog takes over as the
		// loading indicator.
		if(swipeRefresh.isRefreshing()) {
			swipeRefresh.setRefreshing(false);
		}

		progressDialog.show();
	}

	/**
	 * Does nothing while expireText still has an animation attached or already has the requested
	 * visibility; returns true only when it started a change.
	 */
	private boolean toggleBanner(boolean isVisible) {
		boolean changed = false;
		Animation anim = expireText.getAnimation();
		if(null == anim) {
			if(isExpireVisible() != isVisible) {
				if(isVisible) {
					expireText.setVisibility(View.VISIBLE);

					Animation animShow = AnimationUtils.loadAnimation(this, R.anim.fade_in);
					expireText.startAnimation(animShow);

					// Showing restarts the five-second timer, so the text hides again five seconds
					// after the latest show.
					handler.removeMessages(MSG_TOGGLE_BANNER);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_TOGGLE_BANNER, Boolean.FALSE), 5000);
				} else {
					Animation animHide = AnimationUtils.loadAnimation(this, R.anim.fade_out);
					animHide.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// INVISIBLE is set when the fade starts; the running animation still
							// draws the fade, and the view keeps its layout space afterwards.
							expireText.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					expireText.startAnimation(animHide);
				}

				changed = true;
			}
		}

		return changed;
	}

	private boolean isExpireVisible() {
		return expireText.getVisibility() == View.VISIBLE;
	}

	/**
	 * For unpaid tickets: enough tickets asks to confirm, some tickets too few (e.g. 2 of 3
	 * needed) offers the shop, and zero tickets offers it too; paid tickets save every image.
	 */
	public void onClickAction(View view) {
		String message;
		if(getOwnedFlag() != 1) {
			// Enough tickets asks first. Its OK spends them through startDownload.
			if(purigaInfo.getQuantity() <= purigaInfo.getTicket()) {
				message = String.format(getString(R.string.purigalist_coin_enough), purigaInfo.getSealId());
				Bundle args = new Bundle();
				args.putString("com.dordavia.message", message);
				onCreateDialog(DIALOG_DOWNLOAD_CONFIRM, args).show();
			} else if(purigaInfo.getTicket() > 0) {
				message = String.format(getString(R.string.purigalist_coin_shortage), purigaInfo.getQuantity());
				AlertDialogFragment shortageDialog = AlertDialogFragment.newInstance(null, message, getString(android.R.string.ok), getString(android.R.string.cancel));
				shortageDialog.setOnButtonClickListener(new AlertDialogFragment.DialogClickListener() {
					@Override
					public void onClick(AlertDialogFragment dialog, int which) {
						if(DialogInterface.BUTTON_POSITIVE==which) {
							showTicketSelector();
						}
					}
				});
				shortageDialog.show(getSupportFragmentManager(),"coin_shortage");
			} else {
				message = getString(R.string.purigalist_zero_coin);
				AlertDialogFragment noCoinDialog = AlertDialogFragment.newInstance(null, message, getString(android.R.string.ok), getString(android.R.string.cancel));
				noCoinDialog.setOnButtonClickListener(new AlertDialogFragment.DialogClickListener() {
					@Override
					public void onClick(AlertDialogFragment dialog, int which) {
						if(DialogInterface.BUTTON_POSITIVE==which) {
							showTicketSelector();
						}
					}
				});
				noCoinDialog.show(getSupportFragmentManager(),"no_coin");
			}
		} else {
			saveAll();

			Tracker.reportEvent("プリ画Get一覧画面", "ボタン", "プリ全保存",0L);
		}
	}

	/**
	 * Copies the image paths into an array for the task; results return to onTaskFinished, and no
	 * images means no task.
	 */
	private void saveAll() {
		if(purigaInfo.getImageCount() > 0) {
			ArrayList<String> images = purigaInfo.getImages();
			String sealId = purigaInfo.getSealId();
			int num = images.size();
			String[] ids = new String[num];
			for(int i=0;i<num;i++) {
				ids[i] = images.get(i);
			}
			saveTask = new ImageDownloadTask(this, sealId, purigaInfo.getPlayed());
			saveTask.setListener(this);
			saveTask.setActivity(this);
			saveTask.execute(ids);
		}
	}

	/**
	 * Tapping the expiry area flips its current visibility through the same animated path as the
	 * timer.
	 */
	public void onClickExpired(View view) {
		boolean isVisible = !isExpireVisible();
		toggleBanner(isVisible);
	}

	/**
	 * With tickets the count is shown; with none the shop opens directly.
	 */
	public void onClickTicket(View view) {
		if(purigaInfo.getTicket() > 0) {
			String message = String.format(getString(R.string.purigalist_view_coin), purigaInfo.getTicket());
			AlertDialogFragment.newInstance(null, message, getString(android.R.string.ok), null)
					.show(getSupportFragmentManager(),"AlertDialogFragment");

		} else {
			showTicketSelector();
		}
	}

	/**
	 * Counts 1 to 9 get their own badge, 10 or more the plus badge, and 0 or negative counts the
	 * blank badge.
	 */
	private int getTicketIconRes(int ticketNum) {
		int resId;
		switch(ticketNum) {
			case 1:
				resId = R.drawable.acn_ticket_b_1;
				break;
			case 2:
				resId = R.drawable.acn_ticket_b_2;
				break;
			case 3:
				resId = R.drawable.acn_ticket_b_3;
				break;
			case 4:
				resId = R.drawable.acn_ticket_b_4;
				break;
			case 5:
				resId = R.drawable.acn_ticket_b_5;
				break;
			case 6:
				resId = R.drawable.acn_ticket_b_6;
				break;
			case 7:
				resId = R.drawable.acn_ticket_b_7;
				break;
			case 8:
				resId = R.drawable.acn_ticket_b_8;
				break;
			case 9:
				resId = R.drawable.acn_ticket_b_9;
				break;
			default:
				if(10<=ticketNum) {
					resId = R.drawable.acn_ticket_b_plus;
				} else {
					resId = R.drawable.acn_ticket_b_blank;
				}
				break;
		}

		return resId;
	}

	/**
	 * Only the label differs by paid state; the icon is the same for both.
	 */
	private void updateButton() {
		Drawable startIcon;
		if(getOwnedFlag() != 1) {
			actionButton.setText(R.string.purigathumb_get);
			startIcon = getResources().getDrawable(R.drawable.acn_ticket_small);
		} else {
			actionButton.setText(R.string.purigalist_all_save);
			startIcon = getResources().getDrawable(R.drawable.acn_ticket_small);
		}
		// setCompoundDrawables uses the drawable's existing bounds, so they must be set first or
		// the icon would not show.
		startIcon.setBounds(0, 0, startIcon.getMinimumWidth(), startIcon.getMinimumHeight());
		actionButton.setCompoundDrawables(startIcon, null, null, null);
	}

	/**
	 * Both the button and the badge read purigaInfo, so this is called after any change to the
	 * paid flag or ticket count.
	 */
	private void updateTicketView() {
		updateButton();
		int count = purigaInfo.getTicket();
		ticketImage.setImageResource(getTicketIconRes(count));
	}

	/**
	 * Opens a new connection for each purchase, then queries details for the one product; the
	 * first result goes to launchBillingFlow and the outcome arrives in purchaseListener.
	 */
	public void purchaseProduct(String productId) {

		billingClient.startConnection(new BillingClientStateListener() {
			private void onProductDetails(BillingResult billingResult, QueryProductDetailsResult detailsResult) {
				List<ProductDetails> list;
				ProductDetails productDetails;
				// The list is read only when the code is 0; an empty list or a failure passes
				// null, which shows the connection error.
				if (billingResult.getResponseCode() == 0 && !(list = detailsResult.getProductDetailsList()).isEmpty()) {
					productDetails = list.get(0);
				} else {
					productDetails = null;
				}
				launchBillingFlow(productDetails);
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.i("测试", "GooglePlay未准备就绪");
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == 0) {
					List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
					productList.add(
							QueryProductDetailsParams.Product.newBuilder()
									.setProductId(productId)
									.setProductType("inapp")
									.build()
					);

					QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
					params.setProductList(productList);

					billingClient.queryProductDetailsAsync(params.build(), (billingResult1, detailsResult) -> onProductDetails(billingResult1, detailsResult));

				} else {
					showErrorMessage(3);
				}
			}
		});

	}

	/**
	 * The tag lookup keeps a single selector open; a chosen product is bought only while iabHelper
	 * is alive, and the selector is dismissed either way.
	 */
	public void showTicketSelector() {
		FragmentManager manager = getSupportFragmentManager();
		if(null == manager.findFragmentByTag("TicketSelector")) {
			TicketSelectorFragment selector = new TicketSelectorFragment();
			selector.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			selector.setSelectionListener(new TicketSelectorFragment.SelectionListener() {
				@Override
				public void onProductSelected(TicketSelectorFragment frag, String productId) {
					if (null != iabHelper) {
						getUuid(productId);
						Log.i("测试", "productId :" + productId);
						purchaseProduct(productId);
					} else {
						showErrorMessage(3);
					}

					frag.dismiss();
				}
			});
			selector.show(manager,"TicketSelector");

			Tracker.reportEvent("プリ画Get一覧画面", "ボタン", "コイン購入",0L);
		}
	}

	//购买完成回调
	private void processPurchases(List<Purchase> purchases) {
		// Receives purchases from purchaseListener and queryPurchases, verifies them on a worker
		// thread, then consumes the accepted ones on the UI thread.
		progressDialog.dismiss();

		new Thread() {
			@Override
			public void run() {
				final List<Purchase> handledList = new ArrayList<>();
				for (Purchase purchase : purchases) {
					AppLog.debug(TAG, "received purchase:"+purchase);

					// Only state 1 is verified; purchases in any other state are added for
					// consumption without verification.
					if (1 == purchase.getPurchaseState()) {
						JSONObject json = PurchaseVerifier.verifyPurchase(PurigaListActivity.this, purchase, PurigaListActivity.this);
						Log.i("测试", "json=" + json);
						if (null != json) {
							int ticket = JsonUtils.optInt(json, "ticket", 0);
							// The count is replaced, not increased, by the response's "ticket"
							// value (0 if missing); this runs off the UI thread, so the view
							// update goes through the handler.
							purigaInfo.setTicket(ticket);
							handler.sendMessage(handler.obtainMessage(MSG_TICKET_CHANGED));

							// A failed verification leaves the purchase unconsumed, so the store
							// returns it again on a later queryPurchases.
							handledList.add(purchase);
						}
					} else {
						handledList.add(purchase);
					}

				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						// An empty list means nothing was verified or skipped and shows the
						// verification-failed alert; otherwise each purchase is consumed
						// separately.
						if (!handledList.isEmpty()) {
							progressDialog.show();
							for (Purchase element : handledList) {
								consumePurchase(element);
							}
						} else {
							AlertDialogFragment.newInstance(null, getString(R.string.store_verify_failed), getString(android.R.string.ok), null)
									.show(getSupportFragmentManager(), "AlertDialogFragment");
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Same flow as processPurchases for BillingHelper records, except state 0 is the one verified
	 * and consumption goes through consumeAll, reporting to consumeListener.
	 */
	private void processTickets(List<PurchaseRecord> purchases) {
		progressDialog.dismiss();

		new Thread() {
			@Override
			public void run() {
				final List<PurchaseRecord> handledList = new ArrayList<>();
				for (PurchaseRecord purchase : purchases) {
					AppLog.debug(TAG, "received purchase:"+purchase);

					if (0 == purchase.getPurchaseState()) {
						JSONObject json = PurchaseVerifier.verifyRecord(PurigaListActivity.this, purchase);
						Log.i("测试", "json=" + json);
						if (null != json) {
							int ticket = JsonUtils.optInt(json, "ticket", 0);
							// Like processPurchases, this overwrites the ticket count from a
							// worker thread and leaves the redraw to the handler.
							purigaInfo.setTicket(ticket);
							handler.sendMessage(handler.obtainMessage(MSG_TICKET_CHANGED));

							handledList.add(purchase);
						}
					} else {
						handledList.add(purchase);
					}

				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						if (!handledList.isEmpty()) {
							iabHelper.consumeAll(handledList, consumeListener);
							progressDialog.show();
						} else {
							AlertDialogFragment.newInstance(null, getString(R.string.store_verify_failed), getString(android.R.string.ok), null)
									.show(getSupportFragmentManager(), "AlertDialogFragment");
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Consumes by purchase token; only a code 0 response hides the progress dialog and shows the
	 * completion message, other codes are only logged.
	 */
	void consumePurchase(Purchase purchase) {
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				Log.i("测试", "onConsumeResponse: " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == 0) {
					progressDialog.dismiss();
					showErrorMessage(0);
				}
			}
		};

		billingClient.consumeAsync(consumeParams, listener);
	}


}
