/*
 * Sends a receipt, or already-rendered text, to an ESC/POS printer over LAN, Bluetooth or USB, and
 * reports the outcome as a ReceiptPrintResult whose preview holds the text that was meant to be
 * printed. print and printText choose a transport from the profile's connection type. Each
 * transport runs on Dispatchers.IO, returns FAILED early for each precondition it cannot meet, and
 * wraps the write in runCatching, so an exception becomes a FAILED result with a readable message
 * rather than propagating. All three transports frame their bytes with buildEscPosPayload. USB may
 * also suspend for up to 30 seconds while it waits for the user's permission broadcast.
 */
package si.fenrelor.next.core.printer

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.ReceiptCopyInfo

/**
 * Implements ReceiptPrinter and keeps no per-print state, so one instance can serve repeated
 * calls; only the context and renderer are held.
 */
class EscPosReceiptPrinter(
    context: Context,
    private val renderer: ReceiptRenderer = ReceiptRenderer(),
) : ReceiptPrinter {
    /**
     * The application context is used for system services, permission checks and receiver
     * registration, so the printer does not hold on to the context that was passed in.
     */
    private val appContext = context.applicationContext

    override suspend fun print(
        order: ClosedOrder,
        profile: PrinterProfile?,
        businessSettings: BusinessSettings?,
        copyInfo: ReceiptCopyInfo?,
        qrContent: String?,
    ): ReceiptPrintResult {
        // Even without a profile, the receipt is still rendered with a PREVIEW fallback profile,
        // so the caller can show it alongside the failure.
        if (profile == null) {
            return ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Tiskalnik ni konfiguriran.",
                preview = renderer.render(order, fallbackProfile(), businessSettings, copyInfo),
            )
        }

        // Rendered once; the same text becomes both the printed body and the preview in every
        // result below.
        val previewText = renderer.render(order, profile, businessSettings, copyInfo)
        return when (profile.connectionType) {
            PrinterConnectionType.LAN -> printLan(previewText, profile, qrContent)
            PrinterConnectionType.BLUETOOTH -> printBluetooth(previewText, profile, qrContent)
            PrinterConnectionType.USB -> printUsb(previewText, profile, qrContent)
            // The internal Sunmi printer is not driven here, so the result is SKIPPED and carries
            // the preview.
            PrinterConnectionType.SUNMI_INTERNAL -> ReceiptPrintResult(
                status = ReceiptPrintStatus.SKIPPED,
                message = "Za Sunmi uporabi namenski SUNMI nacin tiskalnika.",
                preview = previewText,
            )

            PrinterConnectionType.PREVIEW -> ReceiptPrintResult(
                status = ReceiptPrintStatus.SKIPPED,
                message = "Predogled racuna pripravljen.",
                preview = previewText,
            )
        }
    }

    /**
     * Same dispatch as print, but the text is sent as given: the renderer is not used and no QR
     * code is added.
     */
    override suspend fun printText(
        text: String,
        profile: PrinterProfile?,
    ): ReceiptPrintResult {
        if (profile == null) {
            return ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Tiskalnik ni konfiguriran.",
                preview = text,
            )
        }

        return when (profile.connectionType) {
            PrinterConnectionType.LAN -> printLan(text, profile, qrContent = null)
            PrinterConnectionType.BLUETOOTH -> printBluetooth(text, profile, qrContent = null)
            PrinterConnectionType.USB -> printUsb(text, profile, qrContent = null)
            PrinterConnectionType.SUNMI_INTERNAL -> ReceiptPrintResult(
                status = ReceiptPrintStatus.SKIPPED,
                message = "Za Sunmi uporabi namenski SUNMI nacin tiskalnika.",
                preview = text,
            )

            PrinterConnectionType.PREVIEW -> ReceiptPrintResult(
                status = ReceiptPrintStatus.SKIPPED,
                message = "Predogled porocila pripravljen.",
                preview = text,
            )
        }
    }

    /**
     * Connects with a 5000 ms timeout and writes the payload without reading any reply, so PRINTED
     * means the bytes were flushed to the socket, not that paper came out.
     */
    private suspend fun printLan(
        previewText: String,
        profile: PrinterProfile,
        qrContent: String? = null,
    ): ReceiptPrintResult = withContext(Dispatchers.IO) {
        runCatching {
            // use closes the socket even when connect or write throws, and the exception then
            // reaches onFailure.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(profile.address, profile.port), 5000)
                socket.getOutputStream().use { output ->
                    output.write(buildEscPosPayload(previewText, qrContent))
                    output.flush()
                }
            }
        }.fold(
            onSuccess = {
                ReceiptPrintResult(
                    status = ReceiptPrintStatus.PRINTED,
                    message = "Racun je poslan na ${profile.name}.",
                    preview = previewText,
                )
            },
            onFailure = { error ->
                ReceiptPrintResult(
                    status = ReceiptPrintStatus.FAILED,
                    message = buildLanErrorMessage(profile, error),
                    preview = previewText,
                )
            },
        )
    }

    /**
     * Checks run in this order: adapter present, connect permission, adapter enabled, valid
     * address; only after all pass is a connection attempted.
     */
    private suspend fun printBluetooth(
        previewText: String,
        profile: PrinterProfile,
        qrContent: String? = null,
    ): ReceiptPrintResult = withContext(Dispatchers.IO) {
        val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
        // Falls back to the static default adapter when the BluetoothManager service or its
        // adapter is null.
        val adapter = bluetoothManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
            ?: return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Bluetooth na tej napravi ni na voljo.",
                preview = previewText,
            )

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so on older versions
        // this check passes without asking.
        val hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        if (!hasConnectPermission) {
            return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Dovoli Bluetooth povezavo za tiskanje in poskusi znova.",
                preview = previewText,
            )
        }
        if (!adapter.isEnabled) {
            return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Bluetooth ni vklopljen.",
                preview = previewText,
            )
        }

        // Trimmed so stray spaces do not fail validation; checkBluetoothAddress wants uppercase
        // colon-separated hex such as 00:11:22:AA:BB:CC, so a lowercase address is rejected here.
        val normalizedAddress = profile.address.trim()
        if (!BluetoothAdapter.checkBluetoothAddress(normalizedAddress)) {
            return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Za ESC/POS Bluetooth vnesi veljaven MAC naslov tiskalnika.",
                preview = previewText,
            )
        }

        runCatching {
            val device = adapter.getRemoteDevice(normalizedAddress)
            // Built once, before the loop, so both socket attempts send identical bytes.
            val payload = buildEscPosPayload(previewText, qrContent)
            // Secure RFCOMM socket first, insecure one as a fallback.
            val attempts = listOf(
                { device.createRfcommSocketToServiceRecord(SPP_UUID) },
                { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            )
            var lastError: Throwable? = null
            // Each attempt creates a fresh socket; a failure in create, connect or write is
            // recorded and the next attempt follows.
            for (createSocket in attempts) {
                try {
                    createSocket().use { socket ->
                        socket.connect()
                        socket.outputStream.use { output ->
                            output.write(payload)
                            output.flush()
                        }
                    }
                    // Leaves the runCatching block with Unit, which onSuccess turns into PRINTED.
                    return@runCatching
                } catch (error: Throwable) {
                    lastError = error
                }
            }
            // With two attempts in the list, lastError is set whenever this line runs; the
            // fallback exception only covers an empty list.
            throw lastError ?: IllegalStateException("Bluetooth povezava ni uspela.")
        }.fold(
            onSuccess = {
                ReceiptPrintResult(
                    status = ReceiptPrintStatus.PRINTED,
                    message = "Racun je poslan na ${profile.name}.",
                    preview = previewText,
                )
            },
            onFailure = { error ->
                ReceiptPrintResult(
                    status = ReceiptPrintStatus.FAILED,
                    message = buildBluetoothErrorMessage(profile, error),
                    preview = previewText,
                )
            },
        )
    }

    /**
     * Steps run in this order: USB service, device lookup, permission, interface, OUT endpoint,
     * then the transfer; each missing piece returns its own FAILED message.
     */
    private suspend fun printUsb(
        previewText: String,
        profile: PrinterProfile,
        qrContent: String? = null,
    ): ReceiptPrintResult = withContext(Dispatchers.IO) {
        val usbManager = appContext.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "USB host na tej napravi ni na voljo.",
                preview = previewText,
            )

        val device = findUsbDevice(usbManager, profile.address)
            ?: return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "USB tiskalnika ni bilo mogoce najti. Vnesi ID naprave ali vendor:product (npr. 04b8:0e15).",
                preview = previewText,
            )

        if (!usbManager.hasPermission(device)) {
            // A timeout after 30000 ms gives null and a denial gives false; both fail the print,
            // because only true continues.
            val granted = withTimeoutOrNull(30_000) {
                requestUsbPermission(usbManager, device)
            }
            if (granted != true) {
                return@withContext ReceiptPrintResult(
                    status = ReceiptPrintStatus.FAILED,
                    message = "Dovoli USB dostop do tiskalnika in poskusi znova.",
                    preview = previewText,
                )
            }
        }

        // Picks the first interface that has an OUT endpoint; the interface class is not checked.
        val usbInterface = findUsbInterface(device)
            ?: return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Na USB napravi ni bilo najdenega izhodnega print vmesnika.",
                preview = previewText,
            )
        val endpoint = findOutEndpoint(usbInterface)
            ?: return@withContext ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Na USB napravi ni bilo najdene izhodne ESC/POS poti.",
                preview = previewText,
            )

        runCatching {
            val payload = buildEscPosPayload(previewText, qrContent)
            // error() throws IllegalStateException, which runCatching turns into a FAILED result
            // through buildUsbErrorMessage.
            val connection = usbManager.openDevice(device)
                ?: error("USB povezave s tiskalnikom ni bilo mogoce odpreti.")
            try {
                // force = true lets the interface be claimed even if a kernel driver holds it.
                if (!connection.claimInterface(usbInterface, true)) {
                    error("USB vmesnika ni bilo mogoce prevzeti.")
                }
                try {
                    // Sends at most 4096 bytes per bulk transfer with a 5000 ms timeout; for
                    // example, a 10000-byte payload goes out as 4096, 4096 and 1808. Any positive
                    // return counts as the whole chunk having been sent.
                    var offset = 0
                    while (offset < payload.size) {
                        val chunkSize = minOf(4096, payload.size - offset)
                        val chunk = payload.copyOfRange(offset, offset + chunkSize)
                        val sent = connection.bulkTransfer(endpoint, chunk, chunk.size, 5000)
                        if (sent <= 0) {
                            error("USB prenos na tiskalnik ni uspel.")
                        }
                        offset += chunk.size
                    }
                } finally {
                    // The nested finally blocks release the interface and then close the
                    // connection, even when a transfer throws.
                    connection.releaseInterface(usbInterface)
                }
            } finally {
                connection.close()
            }
        }.fold(
            onSuccess = {
                ReceiptPrintResult(
                    status = ReceiptPrintStatus.PRINTED,
                    message = "Racun je poslan na ${profile.name}.",
                    preview = previewText,
                )
            },
            onFailure = { error ->
                ReceiptPrintResult(
                    status = ReceiptPrintStatus.FAILED,
                    message = buildUsbErrorMessage(profile, device, error),
                    preview = previewText,
                )
            },
        )
    }

    /**
     * Only used to render a preview when print is called without a profile.
     */
    private fun fallbackProfile(): PrinterProfile {
        return PrinterProfile(
            name = "Predogled",
            connectionType = PrinterConnectionType.PREVIEW,
            address = "preview://receipt",
        )
    }

    /**
     * Lays out the bytes as init, UTF-8 body, one newline, QR commands, three feeds and cut. A
     * null or blank qrContent adds no QR bytes, and no code-page command is sent before the UTF-8
     * text.
     */
    private fun buildEscPosPayload(previewText: String, qrContent: String? = null): ByteArray {
        val init = byteArrayOf(0x1B, 0x40)
        val feed = byteArrayOf(0x0A, 0x0A, 0x0A)
        val cut = byteArrayOf(0x1D, 0x56, 0x00)
        val qrBytes = qrContent
            ?.takeIf { it.isNotBlank() }
            ?.let(::buildEscPosQrCommands)
            ?: byteArrayOf()
        val body = previewText.toByteArray(StandardCharsets.UTF_8)
        return init + body + byteArrayOf(0x0A) + qrBytes + feed + cut
    }

    /**
     * Each error builder uses a fallback detail when the message is null or blank, and a generic
     * name when simpleName is empty, as it is for anonymous classes.
     */
    private fun buildLanErrorMessage(profile: PrinterProfile, error: Throwable): String {
        val detail = error.message?.takeIf { it.isNotBlank() } ?: "brez podrobnosti"
        val errorName = error::class.java.simpleName.ifBlank { "Napaka" }
        return "Povezava na ${profile.address}:${profile.port} ni uspela ($errorName: $detail)."
    }

    private fun buildBluetoothErrorMessage(profile: PrinterProfile, error: Throwable): String {
        val detail = error.message?.takeIf { it.isNotBlank() } ?: "brez podrobnosti"
        val errorName = error::class.java.simpleName.ifBlank { "Napaka" }
        return "Bluetooth povezava na ${profile.address} ni uspela ($errorName: $detail)."
    }

    private fun buildUsbErrorMessage(profile: PrinterProfile, device: UsbDevice, error: Throwable): String {
        val detail = error.message?.takeIf { it.isNotBlank() } ?: "brez podrobnosti"
        val errorName = error::class.java.simpleName.ifBlank { "Napaka" }
        // Falls back to the system device name when the profile address is blank.
        val target = profile.address.ifBlank { device.deviceName }
        return "USB tisk na $target ni uspel ($errorName: $detail)."
    }

    // Matches by device ID, then vendor:product, then device name.
    private fun findUsbDevice(usbManager: UsbManager, address: String): UsbDevice? {
        // Blank input returns null at once. A numeric address that matches no device ID is not
        // rejected: it goes on to the vendor:product and name checks.
        val normalizedAddress = address.trim()
        if (normalizedAddress.isBlank()) return null

        val devices = usbManager.deviceList.values.toList()
        normalizedAddress.toIntOrNull()?.let { deviceId ->
            devices.firstOrNull { it.deviceId == deviceId }?.let { return it }
        }

        USB_VENDOR_PRODUCT_REGEX.matchEntire(normalizedAddress)?.let { match ->
            val vendorId = match.groupValues[1].toInt(16)
            val productId = match.groupValues[2].toInt(16)
            devices.firstOrNull { it.vendorId == vendorId && it.productId == productId }?.let { return it }
        }

        // The contains check also covers exact equality, so partial text matches as well; for
        // example, "002" matches any device name containing it, and the first in deviceList order
        // wins.
        return devices.firstOrNull { device ->
            device.deviceName.equals(normalizedAddress, ignoreCase = true) ||
                device.deviceName.contains(normalizedAddress, ignoreCase = true)
        }
    }

    /**
     * Interfaces are scanned in index order, and the first one with any OUT endpoint is returned.
     */
    private fun findUsbInterface(device: UsbDevice): UsbInterface? {
        for (index in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(index)
            if (findOutEndpoint(usbInterface) != null) {
                return usbInterface
            }
        }
        return null
    }

    // Prefers a bulk OUT endpoint, otherwise any OUT endpoint.
    private fun findOutEndpoint(usbInterface: UsbInterface): UsbEndpoint? {
        // Two passes are made, so a bulk OUT endpoint later in the list is still chosen over an
        // earlier OUT endpoint of another type.
        for (index in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(index)
            if (endpoint.direction == UsbConstants.USB_DIR_OUT &&
                endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
            ) {
                return endpoint
            }
        }
        for (index in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(index)
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                return endpoint
            }
        }
        return null
    }

    /**
     * Suspends until the system's USB permission broadcast arrives and resumes with its granted
     * flag; cancellation, such as the caller's 30-second timeout, unregisters the receiver.
     */
    private suspend fun requestUsbPermission(usbManager: UsbManager, device: UsbDevice): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val action = "${appContext.packageName}.USB_PERMISSION"
            // The deviceId request code keeps PendingIntents for different devices apart, and
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent; setPackage
            // limits the broadcast to this app.
            val pendingIntent = PendingIntent.getBroadcast(
                appContext,
                device.deviceId,
                Intent(action).setPackage(appContext.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Ignores other actions and unregisters on the first matching broadcast; the
                    // isActive check stops a resume after the coroutine has been cancelled.
                    if (intent?.action != action) return
                    runCatching { appContext.unregisterReceiver(this) }
                    if (continuation.isActive) {
                        continuation.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    }
                }
            }

            // From Android 13 (TIRAMISU), the registration takes an export flag, and
            // RECEIVER_NOT_EXPORTED keeps other apps from sending this action to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    receiver,
                    IntentFilter(action),
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                appContext.registerReceiver(receiver, IntentFilter(action))
            }
            // runCatching covers the case where onReceive has already unregistered the receiver.
            continuation.invokeOnCancellation {
                runCatching { appContext.unregisterReceiver(receiver) }
            }

            // The request is made only after the receiver is registered, so the result broadcast
            // cannot arrive before anything is listening.
            usbManager.requestPermission(device, pendingIntent)
        }
    }

    private companion object {
        /**
         * Service UUID passed to both the secure and the insecure RFCOMM socket attempts.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Accepts an optional 0x prefix on each part, 1 to 4 hex digits each, and a colon, slash
         * or hyphen between them, for example 0x04B8-0x0E15 or 4b8/e15.
         */
        val USB_VENDOR_PRODUCT_REGEX = Regex("^(?:0x)?([0-9A-Fa-f]{1,4})[:/-](?:0x)?([0-9A-Fa-f]{1,4})$")
    }
}
