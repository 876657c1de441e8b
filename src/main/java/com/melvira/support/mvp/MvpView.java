package com.melvira.support.mvp;

/**
 * Every implementation of {@link MvpView} has to extends this interface,
 * so we can identify the type of View classes.
 */
public interface MvpView {
}
