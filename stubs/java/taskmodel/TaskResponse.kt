// Stand-in for the coin SDK's task list answer (also the shape of the app's GET api/v1/task result).
package taskmodel

import com.google.gson.Gson
import model.SignInfo
import model.UserInfo
import org.json.JSONObject
import task.AppTaskDto

class TaskResponse {
    var userInfo: UserInfo? = null
    var taskData: TaskData? = null
    var signInfo: SignInfo? = null
    var extraData: JSONObject? = null

    class TaskData(var tasks: List<AppTaskDto>? = null)

    companion object {
        private val gson = Gson()

        @JvmStatic
        fun parse(json: JSONObject): TaskResponse = TaskResponse().apply {
            userInfo = json.optJSONObject("userInfo")?.let { gson.fromJson(it.toString(), UserInfo::class.java) }
            taskData = json.optJSONObject("taskData")?.let { gson.fromJson(it.toString(), TaskData::class.java) }
            signInfo = json.optJSONObject("signInfo")?.let { gson.fromJson(it.toString(), SignInfo::class.java) }
            extraData = json.optJSONObject("extraData")
        }
    }
}
