/*
 * Lets a plain Kotlin lambda act as a task success callback.
 */
package com.alderex.app.text

import com.google.android.gms.tasks.OnSuccessListener

/** 将函数适配为 [OnSuccessListener]，成功结果直接交给该函数。 */
private class OnSuccessFunctionWrapper(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    /**
     * Null results reach the function unchanged.
     */
    override fun onSuccess(result: Any?) = function(result)
}
