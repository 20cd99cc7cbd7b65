/*
 * Provides one shared transformer for compose on Observable, Single, Maybe, Completable and
 * Flowable. It moves subscription work onto the io scheduler and delivers results on the Android
 * main thread. The single instance implements all five transformer interfaces with raw types. The
 * static getters cast it to the generic type the caller asks for, so every call returns the same
 * object.
 */
package com.rentalia.yingyuword.utils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

public class RxSchedulers {

    /**
     * Holds no state, so one instance is shared by all callers and threads.
     */
    private static IoMainTransformer sharedInstance = new IoMainTransformer();

    public RxSchedulers() {
    }

    /**
     * Returns the observable transformer, the same one that getObservableTransformer and
     * applySchedulers return.
     */
    public static <T> ObservableTransformer<T, T> getSingleTransformer() {
        return getObservableTransformer();
    }

    public static <T> ObservableTransformer<T, T> getObservableTransformer() {
        return (ObservableTransformer<T, T>) sharedInstance;
    }

    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return getObservableTransformer();
    }

    /**
     * Returns the same shared instance, viewed as a SingleTransformer.
     */
    public static <T> SingleTransformer<T, T> getMaybeTransformer() {
        return (SingleTransformer<T, T>) sharedInstance;
    }

    private static class IoMainTransformer implements ObservableTransformer, SingleTransformer,
            CompletableTransformer, FlowableTransformer, MaybeTransformer {

        private IoMainTransformer() {
        }

        /**
         * subscribeOn runs the upstream work on the io pool. observeOn puts only the operators and
         * subscriber chained after this point on the main thread.
         */
        @Override
        public ObservableSource apply(@NonNull Observable upstream) {
            return upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public Publisher apply(@NonNull Flowable upstream) {
            return upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public CompletableSource apply(@NonNull Completable upstream) {
            return upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public MaybeSource apply(@NonNull Maybe upstream) {
            return upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public SingleSource apply(@NonNull Single upstream) {
            return upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }
}
