/*
 * Reports per tag whether every source created under it has received at least one value since the
 * last merge. Callers fetch sources with getLiveDataSource and set values on them. Each value is
 * buffered in resultList, and the buffers are emptied on a completed merge or by
 * clearMergeLiveData.
 */
package com.drameria.common.viewmodel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

class MergeLiveData : MediatorLiveData<Boolean>() {
    private val resultList = HashMap<MutableLiveData<Long>, MutableList<Long>>()
    private val requestList = HashMap<String, MutableList<MutableLiveData<Long>>>()
    fun addLiveDataSource(tag: String, count: Int) {
        for (i in 0 until count) {
            val data = MutableLiveData<Long>()
            if (!requestList.containsKey(tag)) {
                requestList[tag] = ArrayList()
            }
            requestList[tag]?.add(data)
            if (!resultList.containsKey(data)) {
                resultList[data] = ArrayList()
            }
            addSource(data) {
                resultList[data]?.add(it)

                //debug
                var allResponse = requestList[tag]?.size == count
                // With count 2, a value on source 0 posts false. A later value on source 1 posts
                // true and clears both buffers.
                var merge = allResponse && requestList[tag]?.all { resultList[it]?.isNotEmpty() == true } ?: false
                postValue(merge)
                println("============mergeLiveData  source i=$i  postValue=$it")
                if(merge) {
                    requestList[tag]?.forEach { resultList[it]?.clear() }
                }
            }
        }
    }

    fun clearMergeLiveData(tag: String) {
        requestList[tag]?.forEach { resultList[it]?.clear() }
    }

    fun getLiveDataSource(tag: String, index: Int) = requestList[tag]?.let { it[index] }
}
