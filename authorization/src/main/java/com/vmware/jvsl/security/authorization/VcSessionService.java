/*
 * Asks vCenter directly whether a session is active and whether it holds given privileges,
 * throwing a SecurityError or its subtype NoPermission when it does not. Each method takes the
 * service instance content from the view's connection context, builds a SessionManager or
 * AuthorizationManager stub from it, and blocks on a BlockingFuture for the reply. The root-folder
 * checkPrivilege only resolves the root folder and delegates to the entity variant, which maps the
 * returned boolean array back to the requested privilege ids. Nothing is cached, so every call
 * goes to vCenter.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A utility class that is used for checking if a VC session's user has a set of privileges.
 */
public class VcSessionService {

   /**
    * Check whether a vCenter Server has an active session identified by the given session id.
    *
    * @param vcView view that is used for getting the SessionManager stub.
    * @param sessionId vCenter Server user's session ID
    * @param userName vCenter Server user's ID
    * @throws InterruptedException The current thread was interrupted.
    * @throws ExecutionException The call to vCenter Server failed.
    */
   public void checkSession(final VcServerView vcView, final String sessionId, final String userName)
      throws InterruptedException, ExecutionException {

      final ServiceInstanceContent sic = vcView.getConnectionContext().getSic();

      // Validate that this is a real VC session of a logged in user.
      final SessionManager vcSessionManager = vcView.createStub(SessionManager.class, sic.getSessionManager());
      Future<Boolean> sessionActiveFuture = new BlockingFuture<>();
      vcSessionManager.sessionIsActive(sessionId, userName, sessionActiveFuture);

      // A false reply becomes a SecurityError with a generic message; a failed call surfaces as
      // ExecutionException from get instead.
      final boolean isActive = sessionActiveFuture.get();
      if (!isActive) {
         final SecurityError e = new SecurityError();
         e.setMessage("Bad username or session Id");
         throw e;
      }
   }

   /**
    * Check whether a vCenter Server session has the given privileges in root folder.
    *
    * @param vcView view that is used for getting the AuthorizationManager stub.
    * @param sessionId vCenter Server user's session ID
    * @param privileges the expected privileges
    * @throws InterruptedException The current thread was interrupted.
    * @throws ExecutionException The call to vCenter Server failed.
    */
   public void checkPrivilege(final VcServerView vcView, final String sessionId, final String...privileges)
      throws InterruptedException, ExecutionException {
      // Null or empty input is rejected before contacting vCenter; the delegate repeats the check
      // because it can also be called directly.
      if (privileges == null || privileges.length == 0) {
         throw new InvalidArgument("privileges");
      }
      final ServiceInstanceContent sic = vcView.getConnectionContext().getSic();

      final ManagedObjectReference rootMO = sic.getRootFolder();

      checkPrivilege(vcView, sessionId, rootMO, privileges);
   }

   /**
    * Check whether a vCenter Server session has the given privileges in the given managed entity.
    *
    * @param vcView view that is used for getting the AuthorizationManager stub.
    * @param sessionId vCenter Server user's session ID
    * @param objRef the MoRef of the managed entity
    * @param privileges the expected privileges
    * @throws InterruptedException The current thread was interrupted.
    * @throws ExecutionException The call to vCenter Server failed.
    */
   public void checkPrivilege(final VcServerView vcView, final String sessionId, final ManagedObjectReference objRef, final String...privileges)
      throws InterruptedException, ExecutionException {
      if (privileges == null || privileges.length == 0) {
         throw new InvalidArgument("privileges");
      }
      final ServiceInstanceContent sic = vcView.getConnectionContext().getSic();

      final AuthorizationManager vcAuthorizationManager =
         vcView.createStub(AuthorizationManager.class, sic.getAuthorizationManager());

      final Future<boolean[]> privCheckFuture = new BlockingFuture<>();
      // vCenter answers with one boolean per requested privilege, in request order, which the
      // index mapping below depends on.
      vcAuthorizationManager.hasPrivilegeOnEntity(objRef, sessionId, privileges, privCheckFuture);
      final boolean[] privCheck = privCheckFuture.get();

      // A null or empty reply is treated as a failure, never as all privileges granted.
      if (privCheck == null || privCheck.length < 1) {
         final SecurityError e = new SecurityError();
         e.setMessage("Unable to check privileges for session: " + StringUtil.obfuscate(sessionId));
         throw e;
      }

      // Indices of false answers map back to privilege ids, e.g. requesting [A, B, C] with answers
      // [true, false, false] gives [B, C].
      final List<String> missingPrivilegeIds =
         IntStream.range(0, privCheck.length)
            .filter(i -> !privCheck[i])
            .boxed()
            .map(i -> privileges[i])
            .collect(Collectors.toList());

      if (!missingPrivilegeIds.isEmpty()) {
         // The first missing id is the headline privilege and every missing id is listed against
         // objRef; the session id appears in messages only after passing through StringUtil.
         final SecurityError e = new NoPermission(
            objRef,
            missingPrivilegeIds.get(0),
            new NoPermission.EntityPrivileges[] {
             new NoPermission.EntityPrivileges(objRef, missingPrivilegeIds.toArray(new String[0]))});
         e.setMessage("The session: '" + StringUtil.obfuscate(sessionId) + "' does not have the privileges: " +
                  missingPrivilegeIds);
         throw e;
      }
   }
}
