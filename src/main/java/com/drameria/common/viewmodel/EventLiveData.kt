/*
 * Subclasses UnPeekLiveData without adding members; BaseViewModel uses it for dialog events.
 */
package com.drameria.common.viewmodel

class EventLiveData<T> : UnPeekLiveData<T>()
