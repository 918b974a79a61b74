/*
 * Provides account management as JAX-RS POST endpoints whose inputs arrive as HTTP headers. The
 * accounts live in the users and roles sections of a Shiro Ini held by the server's security
 * manager. A user entry is a string of the form password or password,roles. The update paths split
 * it on the first comma, replace one half and save the whole Ini through updateAndSaveIni. Every
 * endpoint that logs in also logs out in a finally block, so a failure after login still ends that
 * session.
 */
package kd.bos.olap.server

import javax.ws.rs.Consumes
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import org.apache.shiro.config.Ini

/**
 * Mounted at /account. Each method adds its own sub-path and accepts only POST.
 */
@Path("/account")
class AccountService(olapServer: HttpOlapServer) {
    /**
     * Shared by every endpoint. The Ini is fetched from it afresh in each method rather than
     * stored in this class.
     */
    private val securityManager = olapServer.securityManager
    /**
     * Returns the security manager's flag as plain text. setAdminPassword checks the same flag so
     * the admin password can be set only once.
     */
    @POST
    @Path("/adminHasSetPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun adminHasSetPassword() = securityManager.adminHasSetPassword

    @POST
    @Path("/setAdminPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun setAdminPassword(@HeaderParam("password") password: String): String {
        // An empty password is rejected before the flag is checked, with the same message used for
        // other empty inputs.
        if (password.isNotEmpty()) {
            if (securityManager.adminHasSetPassword){
                throw Res.getRuntimeException(Res.accountServiceException_1)
            }

            // This resolves to the private two-argument overload, which needs an existing admin
            // entry in the users section. The flag is set only after that write succeeds, so a
            // failed write leaves setting still allowed.
            modifyPassword("admin", password);
            securityManager.adminHasSetPassword = true
        } else {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        // Returns the Basic Authorization header value for admin built from the plain new
        // password.
        return OlapSecurityManager.getBasicAuthorizationHeaderValue("admin", password);
    }

    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun accountLogin(@HeaderParam("userName") userName: String, @HeaderParam("password") password: String): String {
        if (userName.isEmpty() || password.isEmpty())
            throw Res.getRuntimeException(Res.accountServiceException_2)

        // login yields the logged-in subject and an encrypted password. The returned header is
        // built from the encrypted one, not from the password the client sent.
        val (currentUser, encryptedPwd) = securityManager.login(userName, password);
        try {
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, encryptedPwd);
        } finally {
            // The subject is needed only to check the credentials, so it is logged out on the
            // success path too.
            currentUser.logout()
        }
    }

    @POST
    @Path("/modifyPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyPassword(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("oldPassword") oldPassword: String,
        @HeaderParam("newPassword") newPassword: String): String {
        // The current password is taken from the Authorization header itself and must equal
        // oldPassword exactly before anything changes.
        val (userName, pwd) = OlapSecurityManager.getUserNameAndPassWord(authorization);
        if (pwd != oldPassword)
            throw Res.getRuntimeException(Res.accountServiceException_3)

        if (newPassword.isEmpty())
            throw Res.getRuntimeException(Res.accountServiceException_2)
        // Logging in with the header's credentials is what rejects an unknown account or a wrong
        // password. The check above only compares two values sent by the client.
        val currentUser = securityManager.login(userName, pwd).first;
        try {
            // Roles after the first comma are kept. A comma in newPassword is rejected by
            // checkPassword inside the helper.
            modifyPassword(userName, newPassword);
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, newPassword);
        } finally {
            currentUser.logout()
        }
    }

    @POST
    @Path("/addNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun addNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("newUserName") newUserName: String,
        @HeaderParam("newPassword") newPassword: String,
        @HeaderParam("roles") roles : String): Boolean {
        if (newUserName.isEmpty() || newPassword.isEmpty())
            throw Res.getRuntimeException(Res.accountServiceException_2)

        // Name and password are checked before login, so bad input fails without opening a
        // session.
        OlapSecurityManager.checkAccount(newUserName)
        checkPassword(newPassword)
        val currentUser = securityManager.loginByAuthorization(authorization, true);
        try {
            val ini = securityManager.ini
            val userSection = ini.getSection("users")
            val valueStr = userSection[newUserName];
            // An existing name makes the add fail, so entries are never overwritten here.
            if (valueStr != null)
                throw Res.getRuntimeException(Res.accountServiceException_4, newUserName)

            if (roles.isEmpty())
                userSection.put(newUserName, newPassword)
            else{
                checkRoles(ini, roles);
                // Example: user bob with password pw and roles r1,r2 is stored as bob = pw,r1,r2.
                userSection.put(newUserName, "$newPassword,$roles")
            }
            securityManager.updateAndSaveIni(ini)
            return true;
        } finally {
            currentUser.logout()
        }
    }

    @POST
    @Path("/getNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun getNormalAccount (@HeaderParam("Authorization") authorization: String): Map<String,String> {
        val currentUser = securityManager.loginByAuthorization(authorization, true);
        try {
            val ini = securityManager.ini
            val userSection = ini.getSection("users")
            val map = HashMap<String,String>()
            userSection.entries.forEach {
                if (!OlapSecurityManager.specialUsers.contains(it.key)){
                    // Splitting at most once keeps all roles together. For example, pw,r1,r2 maps
                    // to r1,r2 and pw alone maps to an empty string, so stored passwords are not
                    // returned.
                    val values = it.value.split(",", limit = 2);
                    if (values.size >= 2){
                        map[it.key] = values[1];
                    } else{
                        map[it.key] = "";
                    }
                }
            }
            return map;
        } finally {
            currentUser.logout()
        }
    }

    @POST
    @Path("/deleteNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("deleteUserName") deleteUserName: String): Boolean {
        if (deleteUserName.isEmpty())
            throw Res.getRuntimeException(Res.accountServiceException_2)

        // Special users are refused by name alone, before any login.
        if (OlapSecurityManager.specialUsers.contains(deleteUserName))
            throw Res.getRuntimeException(Res.accountServiceException_5, deleteUserName)

        val currentUser = securityManager.loginByAuthorization(authorization, true);
        try {
            val ini = securityManager.ini
            val userSection = ini.getSection("users")
            val valueStr = userSection[deleteUserName];
            // A name with no entry is an error rather than a silent no-op.
            if (valueStr == null)
                throw Res.getRuntimeException(Res.accountServiceException_6, deleteUserName)

            userSection.remove(deleteUserName);
            securityManager.updateAndSaveIni(ini)
            return true;
        } finally {
            currentUser.logout()
        }
    }

    @POST
    @Path("/modifyNormalAccountPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountPassword(@HeaderParam("Authorization") authorization: String, @HeaderParam("normalUserName") normalUserName: String, @HeaderParam("newPassword") newPassword: String): Boolean {
        // Only the caller's Authorization header is checked here, not the target's old password.
        // The helper throws if the user has no entry.
        if (normalUserName.isNotEmpty() && newPassword.isNotEmpty() ){
            if (OlapSecurityManager.specialUsers.contains(normalUserName))
                throw Res.getRuntimeException(Res.accountServiceException_5, normalUserName)

            val currentUser = securityManager.loginByAuthorization(authorization, true);
            try {
                modifyPassword(normalUserName, newPassword);
                return true
            } finally {
                currentUser.logout()
            }
        } else {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
    }

    @POST
    @Path("/modifyNormalAccountRoles")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountRoles(@HeaderParam("Authorization") authorization: String, @HeaderParam("normalUserName") normalUserName: String, @HeaderParam("newRoles") newRoles: String): Boolean {
        if (normalUserName.isEmpty())
            throw Res.getRuntimeException(Res.accountServiceException_2)

        if (OlapSecurityManager.specialUsers.contains(normalUserName))
            throw Res.getRuntimeException(Res.accountServiceException_5, normalUserName)

        val currentUser = securityManager.loginByAuthorization(authorization, true);
        try {
            val ini = securityManager.ini
            val userSection = ini.getSection("users")
            val valueStr = userSection[normalUserName] ?: throw Res.getRuntimeException(Res.accountServiceException_6, normalUserName)
            // Empty roles take them all away, stored as in addNormalAccount.
            if (newRoles.isNotEmpty()) checkRoles(ini, newRoles)
            // values[0] is the stored password. For example, pw,r1 with newRoles r2 becomes pw,r2,
            // and with empty newRoles it becomes pw.
            val values = valueStr.split(",", limit = 2)
            userSection.put(normalUserName, if (newRoles.isEmpty()) values[0] else "${values[0]},$newRoles")
            securityManager.updateAndSaveIni(ini)
            return true;
        } finally {
            currentUser.logout()
        }
    }

    private fun checkRoles(ini: Ini, newRoles : String) {
        val realRoles = ini.getSection("roles").keys

        // Each comma-separated name is checked in turn. admin is always refused, and so is any
        // name that is not a key of the roles section. The first bad name aborts the call before
        // anything is written.
        val roles = newRoles.split(",")
        roles.forEach {
            if (it == "admin")
                throw Res.getRuntimeException(Res.accountServiceException_8);

            if (!realRoles.contains(it))
                throw Res.getRuntimeException(Res.accountServiceException_7, it)
        }
    }

    private fun checkPassword(password: String) {
        // the comma separates the password from the roles in a user entry
        if (password.contains(','))
            throw IllegalArgumentException("password must not contain ','")
    }

    /**
     * Shared by setAdminPassword, modifyPassword and modifyNormalAccountPassword. It reads and
     * saves the Ini itself and does no login, so callers must handle authentication first.
     */
    private fun modifyPassword(userName: String, password: String) {
        checkPassword(password)
        val ini = securityManager.ini
        val userSection = ini.getSection("users")
        val valueStr = userSection[userName]
        if (valueStr != null) {
            // a user entry is stored as "password" or "password,roles"
            val values = valueStr.split(",", limit = 2);
            if (values.size >= 2){
                // Example: pw,r1,r2 with new password np becomes np,r1,r2.
                userSection.put(userName, password + "," + values[1])
            } else userSection.put(userName, password)

            securityManager.updateAndSaveIni(ini)
        } else{
            // A user with no entry cannot get a password through this path. New accounts go
            // through addNormalAccount.
            throw Res.getRuntimeException(Res.accountServiceException_6, userName)
        }
    }
}
