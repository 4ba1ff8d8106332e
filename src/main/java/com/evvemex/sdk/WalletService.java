package com.evvemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import converters.ConverterFactory;

import hb.b_2;
import hb.h_2;
import hb.k_2;
import hb.l;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import models.Account;
import models.CardAppearance;
import models.CardStatus;
import models.TransactionList;

import o8.f_2;
import o8.g_2;

/**
 * Public entry point. Instances are built with WalletServiceBuilder.
 */
public interface WalletService {
    b_2 getProvisionToken(String companyId, String processor);

    b_2 createCard(Account account, String displayName);

    b_2 provisionCard(Account account, int type, String reference);

    h_2<Integer> checkStatus(Account account, int type, int country);

    h_2<Integer> resolveStatus(Account account, int status);

    b_2 activateCard(Account account, int service) ;

    b_2 startAddCard(Account account, Activity activity, CardStatus currentStatus);

    l<TransactionList> getTransactions(final Account account, final int resultCount, final int offset, final Date beginDateTime, final Date endDateTime);

    void showCardView(final Account account, final Activity activity, final CardAppearance style, final View view);

    /**
     * The factory for creating <code>WalletService</code> instances.
     */
    final class WalletServiceBuilder {

        private final Context appContext;
        private String subscriptionKey;
        private int environment;
        private boolean loggingEnabled;
        private String samsungAppId;
        private String companyId;
        private String processorName;

        public WalletServiceBuilder(Context context) {
            // Only the application context is kept, so neither the builder nor the services it
            // builds hold on to an Activity passed in.
            this.appContext = context.getApplicationContext();
        }

        public WalletService build() {
            // The subscription key is the only required setting. Environment defaults to 0,
            // logging to off, and company id and processor name to null.
            if (subscriptionKey == null) throw new IllegalArgumentException("Please provide a subscription key for the EML API");
            final ErrorReporter logger = new ErrorReporter(loggingEnabled);
            final SessionStore.SharedPrefsSessionStore clientStore = new SessionStore.SharedPrefsSessionStore(appContext);
            final ApiConfig apiConfig = new ApiConfig.DefaultApiConfig();
            final g_2 converterBuilder = new g_2();
            final f_2 converter = converterBuilder
                    .c(apiConfig.dateFormatPattern())
                    .b();
            final LocaleProvider.AndroidLocaleProvider localeProvider = new LocaleProvider.AndroidLocaleProvider(appContext);
            final AuthInterceptor.AuthInterceptorImpl authInterceptor = new AuthInterceptor.AuthInterceptorImpl(subscriptionKey, localeProvider, loggingEnabled);
            // The HTTP cache is 5 * 1024 * 1024 = 5,242,880 bytes, in "HttpCache" under the app
            // cache directory. The same cache instance is given to the auth store and to the HTTP
            // client.
            final cd.c_2 cache = new cd.c_2(new File(appContext.getCacheDir(), "HttpCache"), 5 * 1024 * 1024);
            final AuthStore.PersistentAuthStore authStore = new AuthStore.PersistentAuthStore(authInterceptor, clientStore, cache, logger, converter);
            cd.x_2.b_2 httpClientBuilder = new cd.x_2().y()
                    .c(cache)
                    .a(authInterceptor);
            // Both timeouts come from ApiConfig and are in milliseconds.
            httpClientBuilder = httpClientBuilder.d(apiConfig.connectTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .e(apiConfig.readTimeoutMillis(), TimeUnit.MILLISECONDS);
            // The extra interceptor is added only when logging is enabled, and after the auth
            // interceptor.
            if (loggingEnabled) {
                final nd.a_2 logging = new nd.a_2();
                logging.f(nd.a_2.a_3.BODY);
                httpClientBuilder.a(logging);
            }

            cd.x_2 httpClient = httpClientBuilder.b();
            final td.s_2.b_2 adapterBuilder = new td.s_2.b_2();
            final vd.a_2 jsonConverter = vd.a_2.f(converter);
            final ud.h_2 rxAdapter = ud.h_2.d();
            final td.s_2 restAdapter = adapterBuilder
                    .d(apiConfig.buildBaseUrl(environment))
                    .b(jsonConverter)
                    .b(new ConverterFactory(converter))
                    .a(rxAdapter)
                    .g(httpClient)
                    .e();
            final DipApiService dipApiService = restAdapter.b(DipApiService.class);
            k_2 ioScheduler = bc.a_2.b();
            k_2 mainScheduler = jb.a_2.a();
            final ResponseErrorHandler.ResponseErrorHandlerImpl errorHandler = new ResponseErrorHandler.ResponseErrorHandlerImpl(converter, authStore);

            // Keys are the payType values used by the providers: 2 for Samsung and 1 for
            // PaymentFlow.
            final Map<Integer, PaymentProvider> providerMap = new HashMap<>(2);
            final String samsungAppId = this.samsungAppId;

            // A Samsung provider is registered only when samsungAppId is non-null. Otherwise key 2
            // is absent.
            if (samsungAppId != null) {
                final PaymentProvider samsungProvider;
                // Below LOLLIPOP_MR1 (API 22) Samsung gets UnsupportedDipHandler. Its third
                // argument is true when the manufacturer is not Samsung, compared ignoring case.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    final boolean manufacturerIsSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
                    samsungProvider = new UnsupportedDipHandler(2, appContext, !manufacturerIsSamsung);
                }
                else {
                    samsungProvider = SamsungWalletProvider.create(samsungAppId, appContext, logger, dipApiService, ioScheduler, mainScheduler, errorHandler);
                }
                providerMap.put(2, samsungProvider);
            }

            final PaymentFlow paymentFlow = PaymentFlow.create(appContext, logger, dipApiService, ioScheduler, mainScheduler, errorHandler);
            // Key 1 is always registered.
            providerMap.put(1, paymentFlow);

            final DeviceIdProvider.DefaultDeviceIdProvider deviceIdProvider = new DeviceIdProvider.DefaultDeviceIdProvider(clientStore);
            // companyId and processorName stay null unless setCompanyAndProcessor was called.
            final DipPresenter.DipManagerImpl dipManager = new DipPresenter.DipManagerImpl(appContext, dipApiService, ioScheduler, mainScheduler, errorHandler, logger, companyId, processorName, new SecureRandom());
            final PinFlow pinFlow = PinFlow.PinFlowImpl.create(appContext, dipApiService, ioScheduler, mainScheduler, errorHandler, logger, deviceIdProvider, converter, environment);
            return new PaymentServiceImpl(dipApiService, apiConfig.apiVersion(), ioScheduler, mainScheduler, errorHandler, clientStore, authStore, providerMap, dipManager, pinFlow, logger, deviceIdProvider);
        }

        public WalletServiceBuilder setLoggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        public WalletServiceBuilder setEnvironment(int environment) {
            this.environment = environment;
            return this;
        }

        public WalletServiceBuilder setSubscriptionKey(String subscriptionKey) {
            this.subscriptionKey = subscriptionKey;
            return this;
        }

        public WalletServiceBuilder setCompanyAndProcessor(String companyId, String processorName) {
            this.companyId = companyId;
            this.processorName = processorName;
            return this;
        }
    }

}
