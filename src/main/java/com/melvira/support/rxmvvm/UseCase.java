package com.melvira.support.rxmvvm;

import rx.Observable;

/**
 * UseCase: 每个UseCase是一个业务逻辑，它仅一次执行即完成整个业务。
 * params <R>: 业务逻辑请求值类型。
 * params <T>：业务逻辑结果类型。
 * <p>
 * 用法Usage
 * ====================================
 * 实现UseCase参数化类，通过重写getObservable()方法，它代写一次你的业务逻辑。
 * ====================================
 */
public interface UseCase<R, T> {

    /**
     * The command builders call this once per request and chain the results with concatMap.
     */
    Observable<T> getObservable(R paramsRequest);
}
