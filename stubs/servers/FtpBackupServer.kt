// Stand-in for the FTP backup server: an embedded Apache FtpServer (org.apache.ftpserver:ftpserver-core)
// on 127.0.0.1 with one user who may write under the given home folder. It takes explicit FTPS alone
// (AUTH TLS with stubs/tls/server.p12, then PROT P for uploads); reach it as localhost.
package si.fenrelor.next.stubs

import java.io.File
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtpReply
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

class FtpBackupServer(
    val home: File,
    username: String,
    password: String,
    port: Int = 0,
) : AutoCloseable {
    private val listener = ListenerFactory().apply {
        serverAddress = "127.0.0.1"
        this.port = port
        sslConfiguration = SslConfigurationFactory().apply {
            keystoreFile = File("stubs/tls/server.p12")
            keystoreType = "PKCS12"
            keystorePassword = "changeit"
        }.createSslConfiguration()
    }.createListener()
    private val server = FtpServerFactory().apply {
        addListener("default", listener)
        ftplets = mutableMapOf("tls-only" to object : DefaultFtplet() {
            override fun beforeCommand(session: FtpSession, request: FtpRequest): FtpletResult {
                // Only USER on an unsecured control connection and STOR on an unsecured data
                // connection are refused with 530, so other commands such as LIST or RETR still
                // pass in plain.
                val plain = (request.command == "USER" && !session.isSecure) ||
                    (request.command == "STOR" && !session.dataConnection.isSecure)
                if (!plain) return FtpletResult.DEFAULT
                session.write(DefaultFtpReply(530, "TLS required"))
                return FtpletResult.SKIP
            }
        })
        userManager = PropertiesUserManagerFactory().apply {
            passwordEncryptor = ClearTextPasswordEncryptor()
        }.createUserManager().also { users ->
            users.save(
                BaseUser().apply {
                    name = username
                    this.password = password
                    homeDirectory = home.absolutePath
                    authorities = listOf(WritePermission())
                },
            )
        }
    }.createServer()

    val port: Int get() = listener.port

    init {
        // The home folder is created before start, so the user's home exists even when the given
        // folder is new.
        home.mkdirs()
        server.start()
    }

    override fun close() = server.stop()
}

/** Serves the FTP backup server on 127.0.0.1: args home folder, user, password, port (6021, the settings' default). */
fun main(args: Array<String>) {
    val server = FtpBackupServer(File(args.getOrElse(0) { "target/ftp" }), args.getOrElse(1) { "backup" }, args.getOrElse(2) { "backup" }, args.getOrElse(3) { "6021" }.toInt())
    println("FTP backup server on 127.0.0.1:${server.port}, home ${server.home.absolutePath}")
}
