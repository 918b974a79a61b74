/*
 * Authenticates users with Apache Shiro against the users section of an INI resource and checks
 * their roles. An HTTP Basic authorization value is decoded into a name and password, and the
 * password is hashed with salted SHA-512 before Shiro compares it with the stored entry.
 * Construction throws if the admin entry is malformed, and a blank admin password blocks every
 * login. updateAndSaveIni writes a new INI and swaps the realm, so later logins use it.
 */
package kd.bos.olap.tools

import org.apache.shiro.authc.IncorrectCredentialsException
import org.apache.shiro.authc.UnknownAccountException
import org.apache.shiro.authc.UsernamePasswordToken
import org.apache.shiro.authz.UnauthorizedException
import org.apache.shiro.config.Ini
import org.apache.shiro.crypto.hash.Sha512Hash
import org.apache.shiro.mgt.DefaultSecurityManager
import org.apache.shiro.realm.text.IniRealm
import org.apache.shiro.subject.Subject
import org.apache.shiro.util.ThreadContext
import java.io.UnsupportedEncodingException
import java.util.Base64

class OlapSecurityManager(private val iniPath: String) {

    companion object {

        const val ADMIN_ACCOUNT = "admin"
        const val ADMIN_ROLE = "admin"

        const val AUTOPROXY_ACCOUNT = "autoProxy"
        const val AUTOPROXY_ROLE = "autoProxy"

        const val AUTOPROXY_PASSWORD = "<AUTOPROXY_PASSWORD>"

        val specialUsers = mutableSetOf(ADMIN_ACCOUNT, "autoBackup", AUTOPROXY_ACCOUNT)


        /**
         * Builds the value that getUserNameAndPassWord parses, e.g. name admin and password x give
         * "Basic " followed by Base64 of "admin:x".
         */
        @Throws(UnsupportedEncodingException::class)
        fun getBasicAuthorizationHeaderValue(username: String, password: String): String = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())


        @Throws(UnsupportedEncodingException::class)
        fun getUserNameAndPassWord(authorization: String): Pair<String, String> {
            // The caller must check the Basic prefix first, and login does so.
            val value = authorization.substring("Basic ".length)

            if (value.isEmpty()) {
                throw UnauthorizedException(Res.httpCommandExecutorException_1)
            }

            // The user name ends at the first colon; the password may hold more.
            val values = String(Base64.getDecoder().decode(value)).split(":", limit = 2)
            // A decoded value with no colon fails here with IllegalArgumentException.
            require(values.size == 2)
            return Pair(values[0], values[1])
        }


        // A 128-character password is taken as already hashed
        private fun getEncryptedPassword(userName: String, oldPassword: String): String {
            return if (oldPassword.length == 128) oldPassword else getEncryptionKey(userName, oldPassword)
        }

        /**
         * The user name is the salt, so one password hashes differently per account, and the hex
         * result is 128 characters long, which matches the length test above.
         */
        fun getEncryptionKey(username: String, password: String) = Sha512Hash("$username:$password", username).toString()


        fun checkAccount(name: String) {
            // Names have 3 to 16 characters: a letter or digit first, then letters, digits,
            // underscores or hyphens.
            val regex = Regex("^[a-zA-Z0-9][a-zA-Z0-9_-]{2,15}$")
            if (!regex.matches(name)) {
                throw Res.getRuntimeException(Res.shiroHelperException_3)
            }
        }


        fun checkPassword(password: String) {
            // Needs 8 to 16 non-space characters, including a lower-case letter, an upper-case
            // letter and a digit.
            val regex = """^(?=.*[a-z])(?=.*[A-Z])(?=.*\d)[\S]{8,16}$""".toRegex()
            if (!regex.matches(password)) {
                throw Res.getRuntimeException(Res.shiroHelperException_4)
            }
        }


    }


    var ini: Ini = Ini.fromResourcePath(iniPath)
        private set

    private val defaultSecurityManager = DefaultSecurityManager(IniRealm(ini))


    var adminHasSetPassword = true

    init {
        val section = ini.getSection("users")
        // The value is split at its first comma into password and roles, and an empty password
        // marks the admin as having none set.
        val values = section[ADMIN_ACCOUNT]?.split(",", limit = 2)
        if (values != null && values.size == 2) {
            if (values[0].isEmpty()) {
                adminHasSetPassword = false
            }
        } else {
            throw RuntimeException("shiro.ini 文件异常！")
        }
    }

    fun updateAndSaveIni(newIni: Ini) {
        IniWriter.save(newIni, iniPath)
        this.ini = newIni
        // The file is saved first, so a failed write leaves the INI in memory and the realm
        // unchanged.
        defaultSecurityManager.setRealm(IniRealm(this.ini))
    }


    fun loginByAuthorization(authorization: String, onlyAdmin: Boolean = false): Subject {
        val user = login(authorization)
        if (onlyAdmin && !user.hasRole(ADMIN_ROLE)) {
            throw Res.getRuntimeException(Res.shiroHelperException_1)
        }
        return user
    }

    fun loginByRole(authorization: String, role: String): Subject {
        val user = login(authorization)
        // Admin passes every role check.
        if (!user.hasRole(ADMIN_ROLE) && !user.hasRole(role)) {
            throw Res.getRuntimeException(Res.shiroHelperException_5, role)
        }
        return user
    }

    private fun login(authorization: String): Subject {

        // Logins go straight through defaultSecurityManager, so a security manager bound to the
        // thread is treated as an error.
        if (ThreadContext.getSecurityManager() != null) {
            throw RuntimeException("服务无法使用！请停止服务，确保服务配置文件 conf/web.xml 已删除 Shiro 相关配置，然后重启服务！")
        }

        if (authorization.isEmpty()) throw UnauthorizedException(Res.httpCommandExecutorException_4)

        if (!authorization.startsWith("Basic ")) throw UnauthorizedException(Res.httpCommandExecutorException_5)

        val (username, password) = getUserNameAndPassWord(authorization)

        return login(username, password).first
    }

    /**
     * return:
     *  first : Subject
     *  second 加密后的密码
     */
    fun login(userName: String, password: String): Pair<Subject, String> {

        if (!adminHasSetPassword) {
            throw Res.getRuntimeException(Res.shiroHelperException_2)
        }

        // Shiro compares this hash, not the plain password, with the INI entry, and the hash is
        // also returned.
        val encryptedPassword = getEncryptedPassword(userName, password)

        val token = UsernamePasswordToken(userName, encryptedPassword)
        return try {
            val currentUser: Subject = defaultSecurityManager.login(null, token)
            Pair(currentUser, encryptedPassword)
        } catch (ex: Exception) {
            // An unknown account and a wrong password give the same message.
            val errorMsg = when (ex) {
                is UnknownAccountException -> Res.httpCommandExecutorException_2
                is IncorrectCredentialsException -> Res.httpCommandExecutorException_2
                else -> ex.message
            }
            throw RuntimeException(errorMsg)
        }
    }
}
