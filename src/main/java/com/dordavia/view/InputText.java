/*
 * Draws a 16-slot code entry field on top of EditText: entered characters sit in fixed-width slots
 * grouped in fours, empty slots show dots, a hint shows when there is no text, and a vertical
 * cursor blinks. Key input is turned off through TYPE_NULL, a non-editable default and an
 * onKeyDown that handles nothing. Touches only move the selection, and onSelectionChanged reports
 * each change to the listener and restarts the cursor blink. onDraw measures the glyph width of
 * "0" on its first run, places slots with getCharOffset and schedules its own redraw about every
 * 800 ms.
 */
package com.dordavia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dordavia.play.R;

/*
 * 番号入力フィールドのカスタムビューである
 *
 */
public class InputText extends EditText {

    /**
     * 暗証番号の選択範囲のユーザーアクション通知に使用するリスナー
     */
    public interface SelectionListener {
        public void onSelectionRangeChanged(int start, int end);
    }

    private SelectionListener listener;
    /**
     * Time of the last selection change. The cursor is drawn for the first 800 ms after it and
     * then in every other 800 ms period.
     */
    private long lastSelectionTime;
    private long lastDrawTime;
    private Paint hintPaint, dotPaint, borderPaint;
    private String hint;
    /**
     * Left edge of slot 0, computed once so that the 16 slots and 3 gaps are centered in the view
     * width.
     */
    private float textStartX;
    /**
     * Zero until the first onDraw measures it, so touch handling before then sees every offset as
     * 0.
     */
    private float charWidth;
    private float charGap;

    public InputText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    /*
     * 指定位置の文字の表示開始位置までのオフセットを求める
     * 4文字ごとに間隔を空ける
     */
    private float getCharOffset(int position) {
        float offset = 0.0f;
        if(position >= 0) {
            offset += this.charWidth * position;
            // The offset is position slot widths plus one gap per completed group of four, capped
            // at 3 gaps. With charWidth 20 and charGap 10, position 5 gives 100 + 10 = 110, and
            // position 16 gives 320 + 30 = 350, the full row width.
            offset += (16 > position ? position / 4 : 3) * this.charGap;
        }
        return offset;
    }

    //入力枠の線及び暗証番号のallow入力指定など初期化を行う
    private void init() {
        this.lastDrawTime = 0L;
        this.lastSelectionTime = 0L;
        (this.borderPaint = new Paint()).setARGB(255, 0xc6, 0xc6, 0xc6);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(4.0f);
        this.hint = this.getContext().getResources().getString(R.string.hint_login_password);
        this.setCursorVisible(false);
        // TYPE_NULL asks the input method for no text editing, while selectable text still allows
        // setSelection from touches.
        this.setInputType(InputType.TYPE_NULL);
        this.setTextIsSelectable(true);
    }

    @Override
    protected boolean getDefaultEditable() {
        return false;
    }

    /**
     *
     * InputTextクラス初期化時に行った色変更などのデザインを描画するメソッド
     *
     * {@inheritDoc}
     */
    @Override protected void onDraw(Canvas canvas) {
        long time = System.currentTimeMillis();
        int position = this.getSelectionStart();
        // With no selection, nothing is drawn and only the redraw timer below runs.
        if(-1 != position){

            //暗証番号の文章指定
            Paint paint = this.getPaint();
            String text = this.getText().toString();
            int length = text.length();

            //暗証番号入力枠にある線指定のためのパラメータ指定
            if(0.0f == this.charWidth) {
                float[] widths = new float[1];
                paint.getTextWidths("0", widths);
                this.charWidth = widths[0];
                this.charGap = this.charWidth / 2.0f;
                (this.dotPaint = new Paint()).setARGB(255, 0xc6, 0xc6, 0xc6);
                this.dotPaint.setStrokeWidth(this.charWidth/5.0f);
                this.dotPaint.setStrokeCap(Paint.Cap.ROUND);
                // For example, width 400 with charWidth 20 and charGap 10 gives (400 - 320 - 30) /
                // 2 = 25.
                this.textStartX = (this.getWidth() - charWidth * 16.0f - charGap * 3.0f) / 2.0f;

                float hintSize = paint.getTextSize() * 0.8f;
                (this.hintPaint = new Paint(paint)).setColor(this.getCurrentHintTextColor());
                this.hintPaint.setTextSize(hintSize);
            }

            //暗証番号入力枠の線指定のパラメータ指定および線の色設定
            Paint.FontMetrics metrics = paint.getFontMetrics();
            paint.setColor(this.getCurrentTextColor());

            //先指定の暗証番号入力枠のパラメータに沿って入力部分の線の流れなどを設定
            float top = this.getExtendedPaddingTop() + this.getScrollY();
            float bottom = this.getBottom() - this.getTop() - this.getExtendedPaddingBottom() + this.getScrollY();
            float midY = top + (bottom - top) / 2;

            float x = this.textStartX;
            // Centers the glyph box vertically around midY using the font ascent and descent.
            float y = midY - (metrics.ascent + metrics.descent) / 2;
            if(length > 0) {
                for(int i = 0; i < length; ++i) {
                    x = this.textStartX + this.getCharOffset(i);
                    canvas.drawText(text, i, i + 1, x, y, paint);
                }
                // Empty slots up to 16 get a centered dot. Text longer than 16 gets no dots and
                // keeps extending the row with the 3-gap offset.
                for(int i = length; i < 16; ++i) {
                    x = this.textStartX + this.getCharOffset(i);
                    canvas.drawPoint(x + this.charWidth / 2, midY, this.dotPaint);
                }
            } else {
                canvas.drawText(this.hint, x, y, this.hintPaint);
            }
            //暗証番号を打った後の入力枠の状態指定
            x = this.textStartX;
            // The cursor shows in even 800 ms periods since the last selection change and at all
            // times while pressed. For example, 1000 ms after a change falls in period 1, so the
            // cursor is hidden unless the view is pressed.
            if(0L == ((time - this.lastSelectionTime) / 800) % 2 || this.isPressed()) {
                x += this.getCharOffset(position);
                canvas.drawLine(x, top, x, bottom, this.borderPaint);
            }
        }
        long duration = 800L;
        if(0L != this.lastDrawTime) {
            // Subtracts the time since the previous frame to keep redraws about 800 ms apart. A
            // draw 300 ms after the last one schedules the next in 500 ms, and a gap over 800 ms
            // is clamped to 0.
            duration -= time - this.lastDrawTime;
        }
        if(duration < 0L) {
            duration = 0L;
        }
        this.lastDrawTime = time;
        this.postInvalidateDelayed(duration);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so this view leaves key presses unhandled.
        return false;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        // Resetting this time restarts the blink, so the cursor is visible right after a selection
        // change.
        this.lastSelectionTime = System.currentTimeMillis();
        if(null != this.listener) {
            this.listener.onSelectionRangeChanged(selStart, selEnd);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressed from down until up or cancel, so the cursor stays visible while held.
        this.setPressed(MotionEvent.ACTION_DOWN == event.getActionMasked() || MotionEvent.ACTION_MOVE == event.getActionMasked());
        switch(event.getActionMasked()){
            default:
                break;

            // 指を離した時や動かした時などに、
            // タッチ位置からカーソル位置を決める
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                int length = this.getText().toString().length();
                // Touch x is measured from the start of slot 0.
                float x = event.getX() - this.textStartX;
                int position = 0;
                if(0.0f < x && x < this.getCharOffset(length)) {
                    float offset;
                    for(int i = 0; i < length; position = i, ++i) {
                        offset = this.getCharOffset(i);
                        // Picks the slot whose span, including any group gap after it, contains x.
                        // With charWidth 20, charGap 10 and 5 characters, x 105 lies between
                        // offsets 90 and 110, so the selection moves to 4.
                        if(offset <= x && x < this.getCharOffset(i + 1)) {
                            position = i;
                            break;
                        }
                    }
                } else if(0.0f > x) {
                    position = 0;
                } else {
                    // A touch at or past the end of the text puts the selection after the last
                    // character.
                    position = length;
                }
                this.setSelection(position);
                this.invalidate();
                break;
        }

        // Every touch is consumed, so EditText's own touch handling never runs.
        return true;
    }

    /**
     * SelectionListenerを設定するメソッド。
     *
     * @param listener
     */
    public void setOnSelectionChangedListener(SelectionListener listener) {
        this.listener = listener;
    }
}
