/*
 * Encrypts and decrypts a single file with Tink streaming AEAD. The Builder registers Tink, then
 * loads or creates a keyset kept in shared preferences and wrapped by an Android Keystore master
 * key. From that keyset it takes a StreamingAead primitive. openFileInput and openFileOutput wrap
 * the raw file streams in Tink's decrypting or encrypting streams, and they use the file name as
 * associated data. The two nested stream classes extend FileInputStream and FileOutputStream so
 * callers receive standard file stream types, but their reads, writes and close calls go to the
 * Tink streams.
 */
package com.ralvovex.valigate.model.crypto

import android.content.Context
import com.google.crypto.tink.KeyTemplate
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.StreamingAead
import com.google.crypto.tink.config.TinkConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.streamingaead.AesGcmHkdfStreamingKeyManager
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException

/**
 * Instances come only from Builder.build, which supplies the StreamingAead.
 */
class EncryptedFile private constructor(
    private val file: File,
    private val streamingAead: StreamingAead
) {
    @Throws(GeneralSecurityException::class, IOException::class)
    fun openFileInput(): FileInputStream {
        if (!file.exists()) {
            throw IOException("file doesn't exist: ${file.name}")
        }
        val fileInputStream = FileInputStream(file)
        // The file name is authenticated alongside the content. A file renamed after encryption
        // therefore fails authentication when it is read.
        val associatedData = file.name.toByteArray(StandardCharsets.UTF_8)
        val decryptingStream = streamingAead.newDecryptingStream(fileInputStream, associatedData)

        // The raw descriptor is handed to the superclass, but every overridden read goes through
        // the decrypting stream. Callers therefore receive plaintext.
        return EncryptedFileInputStream(fileInputStream.fd, decryptingStream)
    }

    @Throws(GeneralSecurityException::class, IOException::class)
    fun openFileOutput(): FileOutputStream {
        // Writing only ever targets a new file, so existing ciphertext is never overwritten.
        if (file.exists()) {
            throw IOException("output file already exists, please use a new file: ${file.name}")
        }
        val fileOutputStream = FileOutputStream(file)
        val associatedData = file.name.toByteArray(StandardCharsets.UTF_8)
        val encryptingStream = streamingAead.newEncryptingStream(fileOutputStream, associatedData)
        // Callers must close the returned stream so the encrypting stream can finish writing its
        // output.
        return EncryptedFileOutputStream(fileOutputStream.fd, encryptingStream)
    }

    class Builder(
        private val file: File,
        context: Context,
        private val masterKeyAlias: String,
        private val fileEncryptionScheme: FileEncryptionScheme
    ) {
        /**
         * Only the application context is kept, not the context passed in.
         */
        val context: Context = context.applicationContext

        @Throws(GeneralSecurityException::class, IOException::class)
        fun build(): EncryptedFile {
            // Registration must happen before the keyset is built and getPrimitive is called.
            TinkConfig.register()
            // The keyset is read from the KEYSET_PREF_NAME preferences under KEYSET_ALIAS. If none
            // is stored there, one is generated from the scheme's template. Either way it is
            // wrapped by the Keystore key at masterKeyAlias.
            val keysetManager = AndroidKeysetManager.Builder()
                .withKeyTemplate(fileEncryptionScheme.keyTemplate)
                .withSharedPref(
                    context,
                    KEYSET_ALIAS,
                    KEYSET_PREF_NAME
                )
                .withMasterKeyUri("android-keystore://" + masterKeyAlias)
                .build()
            // The primitive encrypts with the keyset's primary key.
            val streamingAead = keysetManager.keysetHandle
                .getPrimitive(
                    RegistryConfiguration.get(),
                    StreamingAead::class.java
                )
            return EncryptedFile(file, streamingAead)
        }
    }


    enum class FileEncryptionScheme(val keyTemplate: KeyTemplate) {
        AES256_GCM_HKDF_4KB(
            AesGcmHkdfStreamingKeyManager.aes256GcmHkdf4KBTemplate()
        );
    }

    /**
     * Methods not overridden here, such as getFD, still act on the raw ciphertext descriptor.
     */
    class EncryptedFileInputStream(
        fd: FileDescriptor?,
        private val mEncryptedInputStream: InputStream
    ) : FileInputStream(fd) {

        @Throws(IOException::class)
        override fun available(): Int {
            return mEncryptedInputStream.available()
        }

        @Throws(IOException::class)
        override fun close() {
            mEncryptedInputStream.close()
        }

        /**
         * A channel would bypass decryption and expose the raw ciphertext bytes.
         */
        override fun getChannel(): FileChannel {
            throw UnsupportedOperationException("For encrypted files, please open the relevant FileInput/FileOutputStream.")
        }

        @Synchronized
        override fun mark(readlimit: Int) {
            mEncryptedInputStream.mark(readlimit)
        }

        override fun markSupported(): Boolean {
            return mEncryptedInputStream.markSupported()
        }

        @Throws(IOException::class)
        override fun read(): Int {
            return mEncryptedInputStream.read()
        }

        @Throws(IOException::class)
        override fun read(b: ByteArray): Int {
            return mEncryptedInputStream.read(b)
        }

        @Throws(IOException::class)
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            return mEncryptedInputStream.read(b, off, len)
        }

        @Synchronized
        @Throws(IOException::class)
        override fun reset() {
            mEncryptedInputStream.reset()
        }

        @Throws(IOException::class)
        override fun skip(n: Long): Long {
            // The count refers to plaintext bytes, not bytes in the file.
            return mEncryptedInputStream.skip(n)
        }
    }

    /**
     * A [FileOutputStream] that delegates all writes to the encrypting stream.
     */
    class EncryptedFileOutputStream(
        fd: FileDescriptor?,
        private val mEncryptedOutputStream: OutputStream
    ) : FileOutputStream(fd) {

        /**
         * Closing goes to the encrypting stream, not directly to the raw descriptor.
         */
        @Throws(IOException::class)
        override fun close() {
            mEncryptedOutputStream.close()
        }

        @Throws(IOException::class)
        override fun flush() {
            mEncryptedOutputStream.flush()
        }

        /**
         * A channel would write bytes that bypass encryption.
         */
        override fun getChannel(): FileChannel {
            throw UnsupportedOperationException("For encrypted files, please open the relevant FileInput/FileOutputStream.")
        }

        @Throws(IOException::class)
        override fun write(b: ByteArray) {
            mEncryptedOutputStream.write(b)
        }

        @Throws(IOException::class)
        override fun write(oneByte: Int) {
            mEncryptedOutputStream.write(oneByte)
        }

        @Throws(IOException::class)
        override fun write(b: ByteArray, offset: Int, count: Int) {
            mEncryptedOutputStream.write(b, offset, count)
        }
    }

    companion object {
        /**
         * Together these fix where the keyset is stored. Every EncryptedFile built in the app
         * therefore shares the same keyset.
         */
        private const val KEYSET_ALIAS = "__androidx_security_crypto_encrypted_file_keyset__"
        private const val KEYSET_PREF_NAME = "__androidx_security_crypto_encrypted_file_pref__"
    }
}
