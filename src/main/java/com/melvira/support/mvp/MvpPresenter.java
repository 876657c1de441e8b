package com.melvira.support.mvp;

/**
 * Base interface that any class that wants to act as a presenter in the MVP (Model View Presenter)
 * pattern must implement. Generally this interface will be extended by a more specific interface
 * that then usually will be implemented by a presenter. T is the MvpView that the Presenter
 * will be interacting with.
 */

public interface MvpPresenter<T extends MvpView> {
    /**
     * 相互作用点0. 视图建立，表明组件准备就绪，可以调用。
     *
     * @param mvpView 视图
     */
    void attachView(T mvpView);

    /**
     * 相互作用点1. 视图即将取消，表明组件不可用，不可调用。
     */
    void detachView();
}
