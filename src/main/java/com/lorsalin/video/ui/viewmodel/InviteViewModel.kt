/*
 * Loads the invite info and binds an invitation code through the API, publishing each answer to
 * LiveData the invite screen can observe.
 */
package com.lorsalin.video.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.requestSimpleNoData
import com.lorsalin.video.net.toJsonRequestBody
import model.InviteInfo

/**
 * Invite page data: the invitation info (null when the load fails) and the result of binding a
 * code.
 */
class InviteViewModel : ViewModel() {

    val inviteInfoLiveData = MutableLiveData<InviteInfo?>()

    val bindingCodeLiveData = MutableLiveData<Boolean>()

    /**
     * Both suspend functions assign LiveData.value, which LiveData allows only on the main thread,
     * so they must be called from a coroutine running there.
     */
    suspend fun loadInviteInfo() {
        inviteInfoLiveData.value = apiService().getInvitationInfo().requestSimple()
    }

    suspend fun bindInviteCode(code: String) {
        // The code is sent as a JSON object with a single invitationCode field.
        val body = mapOf("invitationCode" to code).toJsonRequestBody()
        bindingCodeLiveData.value = apiService().bindInvitationCode(body).requestSimpleNoData()
    }
}
