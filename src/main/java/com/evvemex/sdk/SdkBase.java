package com.evvemex.sdk;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;

import androidx.core.content.ContextCompat;

import api.Display;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import retrofit2.Response;

abstract class SdkBase {
    final DipApiService apiService;

    final Scheduler ioScheduler;

    final Scheduler mainScheduler;

    private final ResponseErrorHandler errorHandler;

    final SdkLogger logger;

    SdkBase(DipApiService apiService,
            Scheduler ioScheduler,
            Scheduler mainScheduler,
            ResponseErrorHandler errorHandler,
            SdkLogger logger) {
        this.apiService = apiService;
        this.ioScheduler = ioScheduler;
        this.mainScheduler = mainScheduler;
        this.errorHandler = errorHandler;
        this.logger = logger;
    }

    /**
     * Resolves default accent color for the specified activity.
     *
     * @param activity activity instance.
     * @return default accent color.
     */
    private Integer resolveDefaultAccentColor(Activity activity) {
        // Before API 21 the platform colorAccent attribute is not read; the theme attribute from
        // ResourceIds is used instead. If the theme lacks the attribute, the defaultAccent color
        // resource is returned.
        TypedArray attributes =
                activity.getTheme().obtainStyledAttributes(new int[]{
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                ? android.R.attr.colorAccent
                                : ResourceIds.themeResId
                });

        int color = attributes.getColor(0, ContextCompat.getColor(activity, R.color.defaultAccent));
        // The TypedArray must be recycled once the color is read.
        attributes.recycle();

        return color;
    }

    /**
     * Resolves accent color by specified configuration and activity instance.
     *
     * @param display accent color configuration.
     * @param activity activity instance.
     * @return accent color.
     */
    int resolveAccentColor(Display display, Activity activity) {
        // An explicit color wins over a color resource. With neither, or with no config at all,
        // the theme accent is used.
        if (display != null) {
            if (display.getAccentColor() != null) {
                return display.getAccentColor();
            }

            if (display.getAccentColorRes() != null) {
                return ContextCompat.getColor(activity, display.getAccentColorRes());
            }
        }

        return resolveDefaultAccentColor(activity);
    }

    <T> Single<T> applySchedulers(Single<Response<T>> request) {
        // errorHandler.handleResponse is given the whole Response before Response::body reduces it to its
        // value.
        return request
                .subscribeOn(ioScheduler)
                .observeOn(mainScheduler)
                .doOnSuccess(errorHandler::handleResponse)
                .map(Response::body);
    }
}
