/*
 * Inquiry form that collects the account ID, a seal ID, a date and time, an address, a phone
 * number, an email address and the message text, then hands them to a mail app as a prepared
 * message. Fields are prefilled from the current session and the launching intent. The date field
 * is edited only through a date picker followed by a time picker, and both write into one shared
 * Calendar. onSend validates, formats and sends the inquiry, while the back key and the cancel
 * button both ask for confirmation before closing.
 */
package com.dordavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import httpsession.SessionInfo;
import httpsession.SessionManager;


import app.util.AppLog;
import app.util.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * お問い合わせ
 */
public class InquiryForm extends Activity 
	implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/** アカウントID */
	private EditText nameField;

	/** シールID */
	private EditText sealIdField;

	/** 住所 */
	private EditText addressField;

	/** 電話番号 */
	private EditText phoneField;

	/** 問い合わせ本文 */
	private EditText bodyField;

	/** 日時 */
	private EditText dateField;

	/** メールアドレス */
	private EditText emailField;

	/** カレンダー */
	private Calendar calendar;

	@Override
	public void onBackPressed() {
		showCancelDialog();
	}

	/**
	 * 前画面に戻る確認ダイアログ
	 */
	private void showCancelDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.inquiry_leave_confirm);

		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * フォームを閉じる（キャンセルボタン）
	 */
	public void onCancel(View view) {
		showCancelDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* タイトルバーなし */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_inquiry_form);
		
		nameField = (EditText) findViewById(R.id.b_name_field);
		sealIdField = (EditText) findViewById(R.id.seal_id_field);
		addressField = (EditText) findViewById(R.id.address_field);
		phoneField = (EditText) findViewById(R.id.phone_field);
		bodyField = (EditText) findViewById(R.id.content_field);
		dateField = (EditText) findViewById(R.id.date_field);
		emailField = (EditText) findViewById(R.id.email_field);
		
		/* アカウントIDを取得し表示する */
		String name = null;
		SessionInfo session = SessionManager.getInstance().getSession();
		if (session != null) {
			name = session.getAccountId();
		} else {
			name = "";
		}
		nameField.setText(name);
		
		/* SealIDを取得し、表示する */
		String sealId = getSealIdFromIntent();
		sealIdField.setText(sealId);
		
		calendar = Calendar.getInstance();
		dateField.setText(formatDateTime(calendar));
		// TYPE_NULL keeps the soft keyboard from opening, so the text is changed only by the
		// pickers.
		dateField.setInputType(InputType.TYPE_NULL);
		dateField.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the down event opens the picker, so one tap shows one dialog; returning
				// true for every event stops the EditText from also handling the touch.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog dialog =
							new DatePickerDialog(InquiryForm.this, InquiryForm.this, year, month, day);
					dialog.show();
				}
				return true;
			}
		});
	}

	/**
	 * Intent引数から、SealIDを取得する。
	 * 16文字を超える場合は取得しない（不正データ）
	 */
	private String getSealIdFromIntent() {
		Intent intent = getIntent();
		/* Intentの追加データから取得する */
		String sealId = intent.getStringExtra("com.dordavia.seal_id");
		// The extra takes priority and is returned without a length check; only the URL query
		// value is dropped when it is longer than 16 characters, and onSend rechecks both.
		if (sealId == null) {
			/* 無い場合は、URLのクエリーからSealIDを取得する */
			Uri uri = intent.getData();
			if (uri != null) {
				sealId = uri.getQueryParameter("id");
				/* シールID長さ確認 */
				if (sealId != null && 16 < sealId.length()) {
					/* ありえない値の場合は入力無しにする（不正データ） */
					sealId = null;
				}
			}
		}
		return sealId;
	}

	/**
	 * 日時文字列に変換する
	 */
	private String formatDateTime(Calendar c) {
		// The pattern gives a 24-hour date and time down to minutes, and this same text goes into
		// the mail.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat.format(c.getTime());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// The date is shown right away, then the time picker opens preset to the Calendar's
		// current hour and minute, so choosing a date always leads on to choosing a time.
		dateField.setText(formatDateTime(calendar));
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// The last argument selects 24-hour display, matching the HH pattern used for the field.
		TimePickerDialog dialog = new TimePickerDialog(this, this, hour, minute, true);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 送信する（メールに表示）
	 */
	public void onSend(View view) {
		/* 本文が入力されていることの確認 */
		String mailBody = bodyField.getText().toString();
		if (mailBody.length() == 0) {
			Toast.makeText(this, R.string.inquiry_empty_body, Toast.LENGTH_SHORT).show();
			return;
		}

		/* SealIDの入力確認 */
		String sealId = sealIdField.getText().toString();
		// An empty seal ID is allowed; any other value must be exactly 16 characters, so 15 or 17
		// characters both stop the send.
		if (sealId.length() != 0 && 16 != sealId.length()) {
			Toast.makeText(this, R.string.inquiry_invalid_seal_id, Toast.LENGTH_SHORT).show();
			return;
		}

		/* 入力値を設定したメール本文文字列を生成する */
		String name = nameField.getText().toString();
		String date = dateField.getText().toString();
		String address = addressField.getText().toString();
		String phone = phoneField.getText().toString();
		String email = emailField.getText().toString();

		// The order of these values must match the order that the inquiry_mail_body format string
		// expects.
		Object[] params = new Object[]{ name, sealId, date, address, phone, email, mailBody }; 
		String format = getString(R.string.inquiry_mail_body);
		String text = String.format(format, params);
		StringBuffer builder = new StringBuffer(text);

		String signature = getIntent().getStringExtra("com.dordavia.signature");
		if (signature != null) {
			builder.append("\nSignature:").append(signature);
		}

		// Appends the device model and the default locale's country code after a blank line.
		String useragent = Build.MODEL + " " + Locale.getDefault().getCountry();
		builder.append("\n\nfrom ").append(useragent);
		text = builder.toString();
	
		/* オプションで受け取ったメールアドレスと件名で生成したIntentで処理する */
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		try {
			String mailAddress = getIntent().getStringExtra("com.dordavia.mail_address");
			if (mailAddress == null) {
				mailAddress = getString(R.string.inquiry_mail_address);
			}
			// The address, taken from the extra or from the resource, is used unchanged as the
			// intent's data URI.
			intent.setData(Uri.parse(mailAddress));
			
			String subject = getIntent().getStringExtra("com.dordavia.mail_subject");
			if (subject == null) {
				subject = getString(R.string.inquiry_mail_subject);
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			// Intentを選択させずGmailの起動を試行する
			intent.setPackage("com.google.android.gm");
			startActivity(intent);
			
		} catch (ActivityNotFoundException e) {
			/* Gmailが失敗した場合、ApplicationPickerで起動させる */
			String message = "failed send message:" + e.getMessage();
			AppLog.logWarning("InquiryForm", message);
			// ApplicationPickerを出す場合は、Gmailで起動しない（nullに戻す）
			intent.setPackage(null);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(this, R.string.inquiry_no_mail_app, Toast.LENGTH_SHORT).show();
			}
			
		} finally {
			// The form closes in every case, including when no mail app could be started, so the
			// typed text is not kept.
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.reportAction("問い合わせ画面");
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute change here; the date set just before in onDateSet stays in the
		// Calendar.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		dateField.setText(formatDateTime(calendar));
	}
}
