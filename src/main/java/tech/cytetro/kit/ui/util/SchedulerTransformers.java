/*
 * Supplies an Rx transformer for compose that subscribes upstream on the io scheduler and delivers
 * the results on the Android main thread.
 */
package tech.cytetro.kit.ui.util;

import android.support.annotation.NonNull;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A collection of Rx observable transformers.
 */
public final class SchedulerTransformers {
	@NonNull
	public static <T> Observable.Transformer<T, T> ioToMainTransformer() {
		return new Observable.Transformer<T, T>() {
			@Override
			public Observable<T> call(Observable<T> tObservable) {
				return tObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
			}
		};
	}
}
