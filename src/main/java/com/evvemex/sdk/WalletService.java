/*
 * Declares the public wallet API and a builder that assembles its implementation. build wires one
 * OkHttp client into Retrofit with Gson and RxJava2 adapters. The client has a response cache, the
 * auth interceptor, timeouts and optional body logging, and Gson takes its date format from
 * ApiConfig. It then creates the payment providers and the device-id, dip-manager and PIN-flow
 * collaborators and passes them all to PaymentServiceImpl. Only the subscription key is required,
 * and each build call creates a fresh set of objects.
 */
package com.evvemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import converters.ConverterFactory;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import api.Card;
import api.CardAppearance;
import api.Display;
import api.TransactionList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public interface WalletService {
    Completable getProvisionToken(String token, String refreshToken);

    Completable createCard(Card account, String externalAccountId);

    Completable provisionCard(Card account, int providerId, String displayName);

    Observable<Integer> checkStatus(Card account, int providerId, int type);

    Observable<Integer> resolveStatus(Card account, int providerId);

    Completable deactivateCard(Card account, int reason) ;

    Completable startAddCard(Card account, Activity activity, Display display);

    Single<TransactionList> getTransactions(final Card account, final int offset, final int limit, final Date startDate, final Date endDate);

    void showCardView(final Card account, final Activity activity, final CardAppearance appearance, final View sharedView);

    /**
     * The factory for creating <code>WalletService</code> instances.
     */
    final class WalletServiceBuilder {

        /**
         * Everything built keeps the application context rather than the context passed in, so
         * none of it is tied to an Activity.
         */
        private final Context appContext;
        private String subscriptionKey;
        /**
         * The environment defaults to 0 when it is not set. It selects the base URL and is also
         * passed to PinFlow.
         */
        private int environment;
        private boolean loggingEnabled;
        private String samsungAppId;
        private String companyId;
        private String processorName;

        public WalletServiceBuilder(Context context) {
            this.appContext = context.getApplicationContext();
        }

        public WalletService build() {
            // Only the subscription key is checked. samsungAppId, companyId and processorName may
            // stay null.
            if (subscriptionKey == null) throw new IllegalArgumentException("Please provide a subscription key for the EML API");
            final SdkLogger logger = new SdkLogger(loggingEnabled);
            final SessionStore.SharedPrefsSessionStore sessionStore = new SessionStore.SharedPrefsSessionStore(appContext);
            final ApiConfig apiConfig = new ApiConfig.DefaultApiConfig();
            final Gson gson = new GsonBuilder()
                    .setDateFormat(apiConfig.dateFormatPattern())
                    .create();
            final LocaleProvider.AndroidLocaleProvider localeProvider = new LocaleProvider.AndroidLocaleProvider(appContext);
            final AuthInterceptor.AuthInterceptorImpl authInterceptor = new AuthInterceptor.AuthInterceptorImpl(subscriptionKey, localeProvider, loggingEnabled);
            // The cache holds 5 * 1024 * 1024 = 5,242,880 bytes in "HttpCache" under the app cache
            // directory, and it is shared by the HTTP client and authStore.
            final okhttp3.Cache cache = new okhttp3.Cache(new File(appContext.getCacheDir(), "HttpCache"), 5 * 1024 * 1024);
            final AuthStore.PersistentAuthStore authStore = new AuthStore.PersistentAuthStore(authInterceptor, sessionStore, cache, logger, gson);
            okhttp3.OkHttpClient.Builder httpClientBuilder = new okhttp3.OkHttpClient().newBuilder()
                    .cache(cache)
                    .addInterceptor(authInterceptor);
            httpClientBuilder = httpClientBuilder.connectTimeout(apiConfig.connectTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .readTimeout(apiConfig.readTimeoutMillis(), TimeUnit.MILLISECONDS);
            if (loggingEnabled) {
                final okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();
                logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY);
                httpClientBuilder.addInterceptor(logging);
            }

            okhttp3.OkHttpClient httpClient = httpClientBuilder.build();
            // Retrofit consults converter factories in the order they were added, so the Gson
            // factory is asked before ConverterFactory.
            final retrofit2.Retrofit retrofit = new retrofit2.Retrofit.Builder()
                    .baseUrl(apiConfig.buildBaseUrl(environment))
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(gson))
                    .addConverterFactory(new ConverterFactory(gson))
                    .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .client(httpClient)
                    .build();
            final DipApiService dipApiService = retrofit.create(DipApiService.class);
            Scheduler ioScheduler = io.reactivex.schedulers.Schedulers.io();
            Scheduler mainScheduler = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
            final ResponseErrorHandler.ResponseErrorHandlerImpl errorHandler = new ResponseErrorHandler.ResponseErrorHandlerImpl(gson, authStore);

            // Keys are the payType values used by the providers: 2 for Samsung and 1 for
            // Google Pay.
            final Map<Integer, PaymentProvider> providerMap = new HashMap<>(2);
            // A Samsung provider is registered only when an app id was set. Below API 22
            // (LOLLIPOP_MR1) an UnsupportedDipHandler is registered instead, given true when the
            // manufacturer is not Samsung.
            if (samsungAppId != null) {
                final PaymentProvider samsungProvider;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    final boolean manufacturerIsSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
                    samsungProvider = new UnsupportedDipHandler(2, appContext, !manufacturerIsSamsung);
                }
                else {
                    samsungProvider = SamsungWalletProvider.create(samsungAppId, appContext, logger, dipApiService, ioScheduler, mainScheduler, errorHandler);
                }
                providerMap.put(2, samsungProvider);
            }

            // The Google Pay provider is always registered, whatever the other settings are.
            final GooglePayWalletProvider googlePayProvider = GooglePayWalletProvider.create(appContext, logger, dipApiService, ioScheduler, mainScheduler, errorHandler);
            providerMap.put(1, googlePayProvider);

            final DeviceIdProvider.DefaultDeviceIdProvider deviceIdProvider = new DeviceIdProvider.DefaultDeviceIdProvider(sessionStore);
            // companyId and processorName go only to DipManagerImpl, together with a new
            // SecureRandom.
            final DipManager.DipManagerImpl dipManager = new DipManager.DipManagerImpl(appContext, dipApiService, ioScheduler, mainScheduler, errorHandler, logger, companyId, processorName, new SecureRandom());
            final PinFlow pinFlow = PinFlow.PinFlowImpl.create(appContext, dipApiService, ioScheduler, mainScheduler, errorHandler, logger, deviceIdProvider, gson, environment);
            return new PaymentServiceImpl(dipApiService, apiConfig.apiVersion(), ioScheduler, mainScheduler, errorHandler, sessionStore, authStore, providerMap, dipManager, pinFlow, logger, deviceIdProvider);
        }

        public WalletServiceBuilder setLoggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        /**
         * The value is passed unchanged to ApiConfig.buildBaseUrl and PinFlow, with no range
         * check.
         */
        public WalletServiceBuilder setEnvironment(int environment) {
            this.environment = environment;
            return this;
        }

        public WalletServiceBuilder setSubscriptionKey(String subscriptionKey) {
            this.subscriptionKey = subscriptionKey;
            return this;
        }

        public WalletServiceBuilder setSamsungAppId(String samsungAppId) {
            this.samsungAppId = samsungAppId;
            return this;
        }

        /**
         * Both values are stored together, and a later call replaces both.
         */
        public WalletServiceBuilder setCompanyAndProcessor(String companyId, String processorName) {
            this.companyId = companyId;
            this.processorName = processorName;
            return this;
        }
    }

}
