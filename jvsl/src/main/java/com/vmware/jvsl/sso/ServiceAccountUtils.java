/*
 * Reads and rewrites a small credentials file holding a user name, a colon and the Base64 of the
 * password, and rotates that password through the service-account management API. Every read or
 * write opens the file for reading and writing and holds an exclusive file lock, waiting up to 15
 * seconds for it, so separate processes see whole records. changePassword hands toFile a callback;
 * toFile rereads the file under the lock, calls back to the server only if the stored password
 * still matches the caller's, then overwrites the file with the new record.
 */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.vapi.client.VapiService;
import com.vmware.vcenter.svcaccountmgmt.Password;
import com.vmware.vcenter.svcaccountmgmt.PasswordTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServiceAccountUtils {

    private static final Logger log = LoggerFactory.getLogger(ServiceAccountUtils.class);
    /**
     * Separator written between user and encoded password; bufToCred splits on the same colon
     * written literally, so the two must stay in step.
     */
    private static final String HMS_SA_FILE_SEP = ":";
    private static final int HMS_SA_FILE_LOCK_TIMEOUT_MS = 15000;
    /**
     * toFile reads at most this many bytes and rejects a new record longer than this, so a whole
     * record must fit in 512 bytes.
     */
    private static final int HMS_SA_FILE_BUF_SIZE_BYTES = 512;

    public static abstract class CredentialsProvider {

        /**
         * Synchronized on the class, as toFile is, so readers and writers in this JVM go one at a
         * time (a second file lock in the same JVM would fail at once); the file lock covers other
         * processes.
         */
        public static synchronized CredentialsProvider fromFile(String saFile) {

            Objects.requireNonNull(saFile, "saFile");

            try (AsynchronousFileChannel fc = AsynchronousFileChannel.open(Paths.get(saFile),
                    StandardOpenOption.READ, StandardOpenOption.WRITE)) {

                // lock() returns a Future; waiting longer than 15 seconds throws TimeoutException,
                // which the catch below wraps in an SsoException.
                try (FileLock fl = fc.lock().get(HMS_SA_FILE_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {

                    // The buffer is sized to the whole file, with the long size cast to int.
                    ByteBuffer buffer = loadBuf(fc, (int)fc.size());
                    String[] saCreds = bufToCred(buffer);

                    // The anonymous provider closes over the decoded array, so its values are
                    // fixed at read time even if the file changes later.
                    return new CredentialsProvider() {
                        @Override
                        public String getUser() {
                            return saCreds[0];
                        }

                        @Override
                        public String getPass() {
                            return saCreds[1];
                        }
                    };
                }
            } catch (Exception ex) {
                String errMsg = "Failed to read SA file";
                Exceptions.logAsErrorAndThrow(log, errMsg,
                        new SsoException(errMsg, ex));
                return null; // never
            }
        }

        static synchronized void toFile(String saFile, CredentialsProvider currentCredentials, Callable<String> changeSvcAccPassword) {

            Objects.requireNonNull(saFile, "saFile");
            Objects.requireNonNull(currentCredentials, "currentCredentials");
            Objects.requireNonNull(changeSvcAccPassword, "changeSvcAccPassword");

            Path saFilePath = Paths.get(saFile);

            try (AsynchronousFileChannel fc = AsynchronousFileChannel.open(saFilePath,
                    StandardOpenOption.READ, StandardOpenOption.WRITE)) {

                try (FileLock fl = fc.lock().get(HMS_SA_FILE_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {

                    try (ByteArrayOutputStream out = new ByteArrayOutputStream()){

                        ByteBuffer buffer = loadBuf(fc, HMS_SA_FILE_BUF_SIZE_BYTES);
                        String[] saCreds = bufToCred(buffer);

                        // A stored password that differs from the caller's means another caller
                        // already rotated it, so nothing is sent to the server.
                        if (!saCreds[1].equals(currentCredentials.getPass())) {
                            log.warn("SA password was already reset");
                            return;
                        }

                        // The server call runs while the lock is held, so no other process can
                        // read the old password in between.
                        String newPass = changeSvcAccPassword.call();

                        out.write(saCreds[0].getBytes());
                        out.write(HMS_SA_FILE_SEP.getBytes());
                        out.write(Base64.getEncoder().encode(newPass.getBytes()));

                        // Checked before the file is touched, so an oversized record leaves the
                        // stored credentials unchanged.
                        if (out.size() > HMS_SA_FILE_BUF_SIZE_BYTES) {
                            throw new IllegalArgumentException("Credentials size exceeds buffer size (" +
                                    HMS_SA_FILE_BUF_SIZE_BYTES + " bytes)");
                        }

                        byte[] outBytes = out.toByteArray();
                        buffer.clear();
                        buffer.put(outBytes);
                        buffer.flip();

                        // Truncating to the new length first drops the tail of a longer old
                        // record, since the write below covers only outBytes.length bytes from
                        // offset 0.
                        fc.truncate(outBytes.length);

                        int bytes;
                        // Writes until the buffer is drained and write returns 0, advancing the
                        // file offset by the bytes written on each pass.
                        for (int pos = 0; (bytes = fc.write(buffer, pos).get()) > 0; pos += bytes);

                        log.info("Stored SA credentials");
                    }
                }
            } catch (Exception ex) {
                String errMsg = "Failed to store SA credentials";
                Exceptions.logAsErrorAndThrow(log, errMsg,
                        new SsoException(errMsg, ex));
            }
        }

        private static ByteBuffer loadBuf(AsynchronousFileChannel fc, int bufSize) throws Exception {

            ByteBuffer buf = ByteBuffer.allocate(bufSize);

            int bytes;
            // Reads until end of file (-1) or a full buffer (0), advancing the offset each pass;
            // flip then limits the buffer to what was read.
            for (int pos = 0; (bytes = fc.read(buf, pos).get()) > 0; pos += bytes);

            buf.flip();

            return buf;
        }

        private static String[] bufToCred(ByteBuffer buf) {

            byte[] credBytes = new byte[buf.limit()];
            buf.get(credBytes);

            String saFileContent = new String(credBytes);
            // Base64 text has no colon, so a valid record splits into exactly two parts; a user
            // name containing a colon, or an empty file (one empty part), fails the check below.
            String[] saCreds = saFileContent.split(":");

            if (saCreds.length != 2) {
                String errMsg = "Invalid SA file content";
                Exceptions.logAsErrorAndThrow(log, errMsg,
                        new IllegalArgumentException(errMsg));
            }

            // Only the password part is Base64; it is decoded in place so callers get plain text.
            saCreds[1] = new String(Base64.getDecoder().decode(saCreds[1]));

            return saCreds;
        }

        public abstract String getUser();

        public abstract String getPass();
    }

    static void changePassword(CredentialsProvider currentCredentials, PlatformService svcAccountEndpoint, String saFile)
            throws Exception {

        CredentialsProvider.toFile(
                saFile, currentCredentials,
                () -> changeSvcAccPassword(svcAccountEndpoint, currentCredentials));
    }

    private static String changeSvcAccPassword(PlatformService svcAccountEndpoint, CredentialsProvider cp) throws Exception {

        log.debug("Changing SA {} password at {}", cp.getUser(), svcAccountEndpoint.getUrl());

        // Authenticates with the current credentials; try-with-resources closes the service once
        // the change is done.
        try (VapiService vapiSvc = VapiService.createWithUserPassAuth(
                svcAccountEndpoint, cp.getUser(), cp.getPass())) {

            Password passwordSvc = vapiSvc.createStub(Password.class);

            PasswordTypes.ChangeSpec changeSpec = new PasswordTypes.ChangeSpec();
            // The account name is the part before '@', so 'sa@example' gives 'sa'; a name without
            // '@' is used whole.
            changeSpec.setAccountName(cp.getUser().split("@")[0]);
            changeSpec.setOldPassword(cp.getPass().toCharArray());

            PasswordTypes.OutputSpec outputSpec = passwordSvc.change(changeSpec);

            log.info("Changed SA {} password at {}", cp.getUser(), svcAccountEndpoint.getUri());

            // The new password is generated by the server and returned here for toFile to store.
            return new String(outputSpec.getNewPassword());
        }
    }
}
