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
    final DipApiService sdkConfig;

    final Scheduler ioScheduler;

    final Scheduler mainScheduler;

    private final ResponseErrorHandler mapper;

    final SdkLogger logger;

    SdkBase(DipApiService api,
            Scheduler io,
            Scheduler main,
            ResponseErrorHandler m,
            SdkLogger l) {
        this.sdkConfig = api;
        this.ioScheduler = io;
        this.mainScheduler = main;
        this.mapper = m;
        this.logger = l;
    }

    /**
     * Resolves default accent color for the specified activity.
     *
     * @param a activity instance.
     * @return default accent color.
     */
    private Integer resolveDefaultAccentColor(Activity a) {
        // Before API 21 the platform colorAccent attribute is not read; the theme attribute from
        // ResourceIds is used instead. If the theme lacks the attribute, the defaultAccent color
        // resource is returned.
        TypedArray ta =
                a.getTheme().obtainStyledAttributes(new int[]{
                        (Build.VERSION.SDK_INT >= 21)
                                ? android.R.attr.colorAccent
                                : ResourceIds.themeResId
                });

        int c = ta.getColor(0, ContextCompat.getColor(a, R.color.defaultAccent));
        // The TypedArray must be recycled once the color is read.
        ta.recycle();

        return c;
    }

    /**
     * Resolves accent color by specified configuration and activity instance.
     *
     * @param c accent color configuration.
     * @param a activity instance.
     * @return accent color.
     */
    int resolveAccentColor(Display c, Activity a) {
        // An explicit color wins over a color resource. With neither, or with no config at all,
        // the theme accent is used.
        if (c != null) {
            if (c.getAccentColor() != null) {
                return c.getAccentColor();
            }

            if (c.getAccentColorRes() != null) {
                return ContextCompat.getColor(a, c.getAccentColorRes());
            }
        }

        return resolveDefaultAccentColor(a);
    }

    <T> Single<T> applySchedulers(Single<Response<T>> s) {
        // mapper.handleResponse is given the whole Response before Response::body reduces it to its
        // value.
        return s
                .subscribeOn(ioScheduler)
                .observeOn(mainScheduler)
                .doOnSuccess(mapper::handleResponse)
                .map(Response::body);
    }
}
