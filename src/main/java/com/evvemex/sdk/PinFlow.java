package com.evvemex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evvemex.sdk.model.DeviceIdRequestModel;
import com.evvemex.sdk.model.OtpModel;
import com.evvemex.sdk.model.PinCheckResponseModel;
import com.evvemex.sdk.model.PinInitiateRequestModel;
import com.evvemex.sdk.model.PinInitiateResponseModel;
import com.evvemex.sdk.model.PinOperationRequestModel;
import com.evvemex.sdk.model.PinOtpModel;
import com.evvemex.sdk.model.ResponseErrorModel;
import com.google.gson.Gson;

import io.reactivex.subjects.CompletableSubject;

import api.Display;

import errors.ApiException;
import errors.BlockedException;
import errors.SdkError;
import errors.SdkException;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import io.reactivex.disposables.Disposable;


import util.ActivityLifecycleCallbacksAdapter;
import util.CryptoUtils;
import util.EncodingUtils;

interface PinFlow {
    void markPending();

    Single<Integer> requestOtp(String cid, String eaid, String processor, String otp);

    void markFailed();

    Single<Integer> initiatePin(String cid, String eaid, String processor);

    Single<Integer> confirmPin(String cid, String eaid, String processor, String otp, String pin);

    Completable startPinActivity(Activity activity, Display config, String cid, String eaid, String processor);

    Single<String> fetchPhoneNumber(String cid, String eaid, String processor);

    /**
     * Drives the PIN setup requests and settles the Completable from startPinActivity once
     * PinActivity is gone. The step numbers returned by the Single methods (4, 5, 2) are the
     * screens PinActivity shows next.
     */
    class PinFlowImpl extends SdkBase implements PinFlow {
        private final DeviceIdProvider deviceInfo;
        private final Context context;
        private final Gson serializer;
        private final Handler mainHandler;
        private final SecureRandom random;
        private final int publicKeyRes;
        /**
         * Holds either a BlockedException built from a blocked ApiException, or the cancellation
         * error from markFailed.
         */
        volatile Throwable pendingError;
        volatile boolean hasResponseError;
        volatile boolean awaitingResult;
        volatile String operationId;
        private volatile CompletableSubject pendingSubject;

        PinFlowImpl(Context c,
                    DipApiService sdk,
                    Scheduler io,
                    Scheduler main,
                    ResponseErrorHandler m,
                    SdkLogger l,
                    DeviceIdProvider d,
                    Gson e,
                    int env,
                    Handler h,
                    SecureRandom r) {
            super(sdk, io, main, m, l);

            // c must be the Application, because it is cast to Application to register the
            // lifecycle callbacks below.
            this.context = c;
            this.deviceInfo = d;
            this.serializer = e;
            this.mainHandler = h;
            this.random = r;

            // Environment 2 uses the beta certificate; every other value uses the default one.
            switch (env) {
                case 2:
                    this.publicKeyRes = R.raw.beta_certificate;
                    break;
                default:
                    this.publicKeyRes = R.raw.default_certificate;
                    break;
            }

            ((Application) context).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle args) {
                    super.onActivitySaveInstanceState(a, args);

                    // Keeping the operation id in PinActivity's saved state lets a recreated
                    // activity send the same id in its next encrypted request.
                    if (a instanceof PinActivity) {
                        args.putString("operationId", operationId);
                    }
                }

                @Override
                public void onActivityCreated(Activity a, Bundle provided) {
                    // This runs during the activity's own onCreate, so PinActivity has its flow
                    // and logger before it first uses them.
                    if (a instanceof PinActivity) {
                        ((PinActivity) a).attachService(PinFlowImpl.this, logger);

                        if (provided != null) {
                            operationId = provided.getString("operationId");
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    super.onActivityDestroyed(a);

                    if (a instanceof PinActivity) {
                        // PinActivity's destruction is the point where the pending result may be
                        // settled.
                        dispatchPending();
                    }
                }
            });
        }

        static PinFlow create(Context c,
                              DipApiService sdk,
                              Scheduler io,
                              Scheduler main,
                              ResponseErrorHandler m,
                              SdkLogger l,
                              DeviceIdProvider d,
                              Gson e,
                              int env) {
            // A handler on the main looper makes completeOperation run on the main thread.
            return new PinFlowImpl(c, sdk, io, main, m, l, d, e, env,
                    new Handler(Looper.getMainLooper()),
                    new SecureRandom());
        }

        private Single<PinOperationRequestModel> encryptPayload(Object v) {
            return Single.just(v)
                    .map(this::buildOperationModel)
                    .subscribeOn(ioScheduler)
                    .observeOn(mainScheduler);
        }

        private SingleSource<ResponseErrorModel> confirmPinRequest(String cid,
                                               String eaid,
                                               String processor,
                                               PinOperationRequestModel m) throws Exception {
            return applySchedulers(apiService.executePin(m, cid, eaid, processor));
        }

        private void launchActivity(Activity a, String cid, String eaid, String processor, Display c, Disposable d) throws Exception {
            Intent intent = new Intent(a, PinActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("eaid", eaid);
            intent.putExtra("processor", processor);
            // These extra keys must match BaseActivity.readExtras. The accent color is resolved
            // from the calling activity's theme.
            intent.putExtra("accentColor", resolveAccentColor(c, a));

            a.startActivity(intent);
        }

        private void storeOperationId(PinInitiateResponseModel m) throws Exception {
            // This id goes into every later PinOperationRequestModel, so initiatePin must succeed
            // before requestOtp or confirmPin.
            operationId = m.getOperationId();
        }

        private void markResponseError(ResponseErrorModel r) throws Exception {
            hasResponseError = true;
        }

        private void recordError(Throwable e) {
            // Only blocked API errors are kept. Other errors leave pendingError unchanged.
            if (!(e instanceof ApiException)) {
                return;
            }

            ApiException api = (ApiException) e;
            if (api.isBlocked()) {
                pendingError = new BlockedException(api.getUserMessage());
            }
        }

        private PinOperationRequestModel buildOperationModel(Object v) throws Exception {
            try {
                PublicKey key = CryptoUtils.loadCertificate(context.getResources(), publicKeyRes).getPublicKey();

                // A fresh random digest and encryption key are drawn for every request. Only the
                // digest is encrypted with the certificate's public key.
                byte[] digest = CryptoUtils.randomBytes(random, 128);

                byte[] encryptionKey = CryptoUtils.randomBytes(random, 128);

                byte[] encrypted = CryptoUtils.combine(digest, encryptionKey, serializer.toJson(v).getBytes(StandardCharsets.UTF_8));

                byte[] encoded = CryptoUtils.encodeKey(key);

                byte[] encryptedDigest = CryptoUtils.encrypt(key, digest);

                return new PinOperationRequestModel(
                        operationId,
                        deviceInfo.getDeviceId(),
                        EncodingUtils.encode(encrypted),
                        EncodingUtils.encode(encoded),
                        EncodingUtils.encode(encryptedDigest),
                        "SHA256",
                        EncodingUtils.encode(encryptionKey));
            } catch (NoSuchAlgorithmException
                    | InvalidKeyException
                    | InvalidAlgorithmParameterException
                    | NoSuchPaddingException
                    | BadPaddingException
                    | IllegalBlockSizeException e) {
                // Checked crypto failures are rethrown as SdkException with the generic error
                // text.
                throw new SdkException(context.getString(R.string.genericError), e);
            }
        }

        private SingleSource<ResponseErrorModel> verifyOtpRequest(String cid,
                                              String eaid,
                                              String processor,
                                              PinOperationRequestModel m) throws Exception {
            return applySchedulers(apiService.validatePin(m, cid, eaid, processor));
        }

        private static Integer initiateStep(PinInitiateResponseModel m) throws Exception {
            // PinActivity's OTP entry step.
            return 4;
        }

        private static Integer blockedStep(ResponseErrorModel r) throws Exception {
            // PinActivity's completion step.
            return 2;
        }

        private static Integer pinCreateStep(ResponseErrorModel r) throws Exception {
            // PinActivity's PIN creation step.
            return 5;
        }

        private void dispatchPending() {
            // && binds tighter than ||. Completion is posted when a confirm response was recorded,
            // or when the activity was marked pending or failed while an error is held. If
            // markPending ran with no blocked error recorded, nothing is posted.
            if (hasResponseError || awaitingResult && pendingError != null) {
                mainHandler.post(this::completeOperation);
            }
        }

        private Completable resetPending() {
            // An earlier subject that fails the hasComplete() and hasThrowable() checks gets the cancellation error
            // from markFailed before it is replaced.
            if (pendingSubject != null && !pendingSubject.hasComplete() && !pendingSubject.hasThrowable()) {
                markFailed();
                pendingSubject.onError(pendingError);
            }

            // All flags are cleared so state left from an earlier run cannot settle the new
            // subject.
            pendingSubject = CompletableSubject.create();
            hasResponseError = false;
            awaitingResult = false;
            pendingError = null;

            return pendingSubject;
        }

        private void completeOperation() {
            if (pendingSubject != null && pendingSubject.hasObservers()) {
                // A recorded confirm response takes the onComplete() path; otherwise the held error is
                // passed to onError().
                if (hasResponseError) {
                    pendingSubject.onComplete();
                } else {
                    pendingSubject.onError(pendingError);
                }

                // Clearing the flags makes a repeated dispatchPending post nothing until new state
                // is set.
                awaitingResult = false;
                hasResponseError = false;
                pendingError = null;
            }
        }

        @Override
        public void markPending() {
            // This only flags the wait. Destruction posts a result only if a blocked error was
            // also recorded.
            awaitingResult = true;
        }

        @Override
        public Single<Integer> requestOtp(String cid, String eaid, String processor, String otp) {
            return encryptPayload(new OtpModel(otp))
                    .flatMap(m -> verifyOtpRequest(cid, eaid, processor, m))
                    .doOnError(this::recordError)
                    .map(PinFlowImpl::pinCreateStep);
        }

        @Override
        public void markFailed() {
            // Setting both the error and awaitingResult means destroying the activity always posts
            // completeOperation.
            pendingError = new SdkError(context.getString(R.string.cancelledMessage));
            awaitingResult = true;
        }

        @Override
        public Single<Integer> initiatePin(String cid, String eaid, String processor) {
            return applySchedulers(apiService.initiatePin(new PinInitiateRequestModel(deviceInfo.getDeviceId()), cid, eaid, processor))
                    .doOnError(this::recordError)
                    .doOnSuccess(this::storeOperationId)
                    .map(PinFlowImpl::initiateStep);
        }

        @Override
        public Single<Integer> confirmPin(String cid, String eaid, String processor, String otp, String pin) {
            return encryptPayload(new PinOtpModel(pin, otp))
                    .flatMap(m -> confirmPinRequest(cid, eaid, processor, m))
                    .doOnError(this::recordError)
                    .doOnSuccess(this::markResponseError)
                    .map(PinFlowImpl::blockedStep);
        }

        @Override
        public Completable startPinActivity(Activity a, Display c, String cid, String eaid, String processor) {
            // The new subject is created before the activity launches, so that activity's outcome
            // settles this call's Completable.
            return resetPending()
                    .doOnSubscribe(d -> launchActivity(a, cid, eaid, processor, c, d));
        }

        @Override
        public Single<String> fetchPhoneNumber(String cid, String eaid, String processor) {
            // Only a blocked error from the phone lookup is kept for the caller of
            // startPinActivity.
            return applySchedulers(apiService.checkPin(new DeviceIdRequestModel(deviceInfo.getDeviceId()), cid, eaid, processor))
                    .doOnError(this::recordError)
                    .map(PinCheckResponseModel::getPhoneNumber);
        }
    }
}
