/*
 * Base screen for the SDK's activities. onCreate marks the window secure, inflates the subclass
 * layout, then reads the launch extras and binds views, or finishes at once when there are no
 * extras. Subclasses supply getLayoutId and close, and may extend readExtras, bindViews and
 * cancel. The back key and the close button both reach close through cancel. Rx subscriptions
 * registered with addDisposable live until onDestroy disposes them, and the shared progress bar is
 * tinted with the accent colour from the extras.
 */
package com.evvemex.sdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import util.ViewUtils;

abstract class BaseActivity extends AppCompatActivity {
    protected int accentColor;
    protected String clientId;
    protected String eaId;
    protected String processorId;
    protected SdkLogger logger;
    private CompositeDisposable disposables;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, which matters
        // because subclasses such as PinActivity show OTP and PIN fields.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(getLayoutId());

        disposables = new CompositeDisposable();

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            // logger is read here, so it must be set by the time super.onCreate returns; for
            // PinActivity, PinFlowImpl's onActivityCreated callback sets it.
            logger.logError("No extras passed to " + getClass().getSimpleName());

            finish();

            return;
        }

        // readExtras must come first because bindViews tints the progress bar with accentColor.
        readExtras(extras);
        bindViews();
    }

    abstract int getLayoutId();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ViewUtils.cleanUp();

        // Disposing cancels requests still in flight, so their callbacks do not reach the views of
        // a destroyed screen.
        disposables.dispose();
        progressBar = null;
    }

    protected void readExtras(Bundle extras) {
        // These keys match the extras that PinFlowImpl.launchActivity puts; a missing accentColor
        // reads as 0.
        this.clientId = extras.getString("cid");
        this.eaId = extras.getString("eaid");
        this.processorId = extras.getString("processor");
        this.accentColor = extras.getInt("accentColor");
    }

    protected void setLogger(SdkLogger logger) {
        this.logger = logger;
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        cancel();
    }

    protected void cancel() {
        close();
    }

    abstract void close();

    protected void bindViews() {
        View closeButton = findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCancelClick);
        }

        // The layout must contain progressBar, because it is used below without the null check
        // that closeButton gets.
        progressBar = findViewById(R.id.progressBar);

        Drawable drawable = progressBar.getIndeterminateDrawable();
        // Before Lollipop the drawable is wrapped with DrawableCompat and set back on the bar so
        // the tint takes effect; later versions tint the existing drawable with an SRC_IN colour
        // filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapped = DrawableCompat.wrap(drawable);

            DrawableCompat.setTint(wrapped, accentColor);

            progressBar.setIndeterminateDrawable(wrapped);
        } else {
            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideKeyboard() {
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final Window window = getWindow();

        if (imm == null || window == null) {
            return;
        }

        // peekDecorView returns null rather than creating a decor view, and with no decor view
        // there is no window token to hide the keyboard from.
        View decorView = window.peekDecorView();
        if (decorView != null) {
            imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onCancelClick(View view) {
        cancel();
    }
}
