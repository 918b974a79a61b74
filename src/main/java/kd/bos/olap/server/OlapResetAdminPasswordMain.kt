/*
 * Console tool that, once the operator confirms the service is stopped, replaces the admin
 * password hash in the users section of the file at OlapPaths.current.shiroIni and writes it back.
 * Whatever follows the first comma of the entry is kept.
 */
package kd.bos.olap.server

import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.OlapSecurityManager

import org.apache.shiro.config.Ini

object OlapResetAdminPasswordMain {
    @JvmStatic
    fun main(args: Array<String>) {
        println("""###########################################################
            |金蝶云苍穹多维数据库重置管理员（admin）密码工具
            |###########################################################""".trimMargin())
        print("""请确保当前多维数据库服务已停止
            |Y：多维数据库服务已停止，N：多维数据库服务未停止  （Y/N）:""".trimMargin())
        var sure = readLine()
        // Any answer other than Y or y, or end of input, exits without touching the file.
        if (sure == null || sure.compareTo("Y", true) != 0)  return
        val loader = Ini.fromResourcePath(OlapPaths.current.shiroIni)
        val users = loader.getSection("users")
        val user = users["admin"]
        if (user != null) {
            // The entry is split only at the first comma, so the part after it is carried over
            // verbatim; in Shiro's users format that part is the role list.
            val values = user.split(",", limit = 2)
            require(values.size == 2)
            println("请输入新的管理员（admin)密码，包含 8-16 个字符，其中至少 1 个大写字母，1 个小写字母和 1 个数字：")
            while (true) {
                var password = readLine()
                // End of input leaves with nothing changed, like the Y/N answer.
                if (password == null) return
                // A rejected password prints the checker's message and asks again; the file is
                // written only after a password passes.
                try {
                    OlapSecurityManager.checkPassword(password)
                } catch (ex: Exception) {
                    println("" + ex.message + "请重新输入！")
                    continue
                }
                val encryptionKey = OlapSecurityManager.getEncryptionKey("admin", password)
                users["admin"] = "$encryptionKey,${values[1]}"
                IniWriter.save(loader, OlapPaths.current.shiroIni)
                break
            }
            println("重置管理员密码已完成，可以重启服务正常使用！")
        } else {
            throw RuntimeException("该服务中未设置管理员账号！")
        }
    }
}
