package com.drameria.common.viewmodel

import ua.b_2

/**
 * Adds no behavior of its own; it only names the type used for loading events.
 */
class EventLiveData<T> : b_2<T>()
