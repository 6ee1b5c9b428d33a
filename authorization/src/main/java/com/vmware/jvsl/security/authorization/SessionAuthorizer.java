/*
 * Decides whether an incoming VMODL call may run and reports the outcome through the
 * Authorizer.Future, writing a STARTED audit entry up front and a FAILED entry on every refusal.
 * authorize stores an audit context for the thread from the request data, lets through calls whose
 * type-and-method name is in the granted set, then finds the caller's user session and hands it,
 * with the required object/privilege pairs, to the inner SessionPrivilegeChecker. The checker
 * fetches privilege sets from the PrivilegeSupplier, caching them per object type for one call
 * only, and throws NoPermission listing every missing privilege. Every path, including unexpected
 * exceptions, ends in a setAuthorized or setSecurityError call on the future.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.AuditDiagnosticContext;
import com.vmware.jvsl.util.AuditLogger;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An authorizer that fetches privileges from VC. It looks if the user for the current activation has the necessary privileges on
 * VC to complete the operation.
 *
 * Also, a set of methods that can be executed without authentication can be configured for this authorizer.
 */
public class SessionAuthorizer implements Authorizer {

   private static final Logger log = LoggerFactory.getLogger("jvsl.security.authorization");
   private final AuditLogger auditLogger = AuditLogger.getLogger(SessionAuthorizer.class);

   // List of method names that are not authenticated
   private Set<String> grantedMethods;
   private final PrivilegeSupplier privilegeSupplier;
   private final SessionPrivilegeChecker privilegeChecker;
   private final PermissionsTargetValidator targetValidator;
   private final UserSessionLookup userSessionLookup;

   /**
    * The checker is built here around the same supplier, so a refresh through init changes the
    * privileges that authorize checks against; grantedMethods can still be replaced later through
    * setGrantedMethods.
    */
   public SessionAuthorizer(final PrivilegeSupplier privilegeSupplier, final Set<String> grantedMethods,
                            final PermissionsTargetValidator targetValidator, final UserSessionLookup userSessionLookup) {
      this.grantedMethods = grantedMethods;
      this.targetValidator = targetValidator;
      this.privilegeSupplier = privilegeSupplier;
      this.privilegeChecker = new SessionPrivilegeChecker(this.privilegeSupplier);
      this.userSessionLookup = userSessionLookup;
   }

   /**
    * Loads the supplier's data up front; with VcPrivilegeSupplier this reads the full role list,
    * which getPrivileges would otherwise load lazily on the first query.
    */
   public void init() {
      privilegeSupplier.refresh();
   }

   @Override
   public void authorize(final Activation      activation, final List<MoRefPrivilege> moPrivileges,
                         final Authorizer.Future future) {
      // Request details are read once here and feed the log prefix, the audit context and the
      // error messages below.
      final RequestInfo ri = RequestInfo.get(activation);
      final String prefix = ri.getInfo();

      try {
         log.info("authorize: " + prefix);

         // The context is stored per thread, so the STARTED entry and any FAILED entry below read
         // the same context; since this runs inside the try, a failure here ends in the generic
         // SecurityError.
         setupAuditContext(ri.operationId, ri.sessionIdHash, ri.methodName, ri.targetMoId, ri.userName,
               ri.caller);
         auditLogger.info(ThreadLocalStorage.getAuditDiagnosticContext(), AuditLogger.OperationState.STARTED);

         // Granted methods skip the session lookup and all privilege checks, so moPrivileges is
         // ignored for them.
         if (canExecuteThisMethodWithoutAuthentication(activation)) {
            log.debug(prefix + " Granting execution without authentication for method " + ri.methodName + "; " +
                  "sessionID=" + ri.sessionIdHash);

            future.setAuthorized();
            return;
         }

         // A session already on the request wins; only otherwise is the lookup service asked. A
         // session that exists but is not eligible for this operation id is refused like a missing
         // one, only with a different message.
         final UserSession userSession = ri.userSession != null ? ri.userSession : userSessionLookup.findUserSession(activation);
         if (userSession != null && userSession.isEligibleForOperation(ri.operationId)) {
            checkAuthorization(userSession, moPrivileges, future);
         } else {
            // NotAuthenticated needs a privilege id and a target object; without a target
            // reference or at least one required pair, a plain Exception is thrown, which the
            // generic catch turns into an "Unexpected Error!" SecurityError.
            if (activation.getTarget() == null || activation.getTarget()._getRef() == null || moPrivileges.size() < 1) {
               throw new Exception("User not logged in. Unable to throw a NonAuthenticated due to missing data.");
            }
            final NotAuthenticated securityError = new NotAuthenticated();
            // Only the first required privilege is reported, and the object is the activation's
            // target rather than that pair's object: for pairs [(vm-1, A), (vm-1, B)] the fault
            // carries A.
            securityError.setPrivilegeId(moPrivileges.get(0).getPrivilege());
            securityError.setObject(activation.getTarget()._getRef());
            securityError.setMessage(userSession == null ?
                  "You need to be logged in to execute " + ri.methodName :
                  "Current session is logged out. No new operations can be triggered by this session.");

            future.setSecurityError(securityError);
            auditLogger.error(ThreadLocalStorage.getAuditDiagnosticContext(),
               AuditLogger.OperationState.FAILED, securityError);
         }
      } catch (final NoPermission ex) {
         // NoPermission from the checker reaches the caller unchanged, keeping its full list of
         // missing privileges per object.
         future.setSecurityError(ex);
         log.info(prefix + " Authorization for method \""
            + ri.methodName + "\" failed.", ex);
         auditLogger.error(ThreadLocalStorage.getAuditDiagnosticContext(),
            AuditLogger.OperationState.FAILED, ex);
      } catch (final Exception ex) {
         // Any other exception is replaced by a generic SecurityError; the original exception goes
         // only to the log and the audit entry.
         final SecurityError securityError = new SecurityError();
         securityError.setMessage("Unexpected Error!");
         future.setSecurityError(securityError);
         log.info(prefix + " Authorization for method \""
            + ri.methodName + "\" failed.", ex);
         auditLogger.error(ThreadLocalStorage.getAuditDiagnosticContext(),
            AuditLogger.OperationState.FAILED, ex);
      }
   }

   private boolean canExecuteThisMethodWithoutAuthentication(final Activation activation) {
      // Granted entries are matched as "<WSDL type>.<WSDL method>", so method Login on type
      // SessionManager matches the entry "SessionManager.Login".
      final String name =
            activation.getMethod().getManagedObjectType().getWsdlName() + "." + activation.getMethod().getWsdlName();

      return getGrantedMethods().contains(name);
   }

   private void checkAuthorization(final UserSession userSession, final Collection<MoRefPrivilege> moPrivileges,
                                   final Authorizer.Future future) throws NoPermission {
      // setAuthorized is reached only when checkPrivilege returns without throwing.
      privilegeChecker.checkPrivilege(userSession, moPrivileges);
      future.setAuthorized();
   }

   public void setGrantedMethods(final Set<String> grantedMethods) {
      this.grantedMethods = grantedMethods;
   }

   public Set<String> getGrantedMethods() {
      return grantedMethods;
   }


   /**
    * The current time is captured into the context when the request is first seen, before any
    * check runs.
    */
   private void setupAuditContext(String operationId, String sessionId, String methodName,
                                  String targetMoId, String user, String clientAddressStr) {

      ThreadLocalStorage.setAuditDiagnosticContext(new AuditDiagnosticContext(
              operationId,
              sessionId,
              methodName,
              targetMoId,
              user,
              clientAddressStr,
              System.currentTimeMillis()));
   }

   /**
    * A non-static inner class, so it can read the outer targetValidator.
    */
   private class SessionPrivilegeChecker {

      private final PrivilegeSupplier privilegeSupplier;

      public SessionPrivilegeChecker(final PrivilegeSupplier privilegeSupplier) {
         this.privilegeSupplier = privilegeSupplier;
      }

      public void checkPrivilege(final UserSession userSession,
                                 final Collection<MoRefPrivilege> moPrivileges) throws NoPermission {
         final String vcUserName = userSession.getUserName();

         // The thread's previous session is saved and the checked user's session installed while
         // supplier calls run; the finally block restores it even when NoPermission or a supplier
         // fault is thrown.
         final UserSession orgSession = ThreadLocalStorage.getSession();
         ThreadLocalStorage.setSession(userSession);

         try {
            // Per-call cache of privilege sets keyed by object, or by "default" for the
            // root-folder fallback; nothing is kept between calls.
            final Map<Object, Set<String>> vcPrivilegesHash = new HashMap<>();
            // Missing privileges are grouped by object so that one NoPermission can report all of
            // them.
            final Map<ManagedObjectReference, List<String>> issuePrivilegesMap = new HashMap<>();

            for (final MoRefPrivilege moPrivilege : moPrivileges) {
               final ManagedObjectReference moRef = moPrivilege.getManagedObjectReference();
               final String checkedPrivilege = moPrivilege.getPrivilege();
               final String moRefType = moRef.getType();
               log.trace("Checking " + vcUserName + " for " + checkedPrivilege + " on " + moRef);

               final Set<String> priv;
               // Types the validator accepts, except those starting with "Task", are checked on
               // the object itself; every other type uses the user's privileges on the root
               // folder.
               if (targetValidator.isValidTarget(moRefType) && !moRefType.startsWith("Task")) {
                  // The key is the object, so with vm-1 and vm-2 both VirtualMachine, each is
                  // queried once.
                  if (!vcPrivilegesHash.containsKey(moRef)) {
                     priv = privilegeSupplier.getPrivileges(moRef, vcUserName);
                     vcPrivilegesHash.put(moRef, priv);
                  } else {
                     priv = vcPrivilegesHash.get(moRef);
                  }
               } else {
                  final String ROOT_FOLDER = "default";
                  if (!vcPrivilegesHash.containsKey(ROOT_FOLDER)) {
                     final PrivilegeSupplier.Privileges privileges = privilegeSupplier.getPrivileges(vcUserName);
                     priv = privileges.getPrivileges();
                     vcPrivilegesHash.put(ROOT_FOLDER, priv);
                  } else {
                     priv = vcPrivilegesHash.get(ROOT_FOLDER);
                  }
               }

               log.debug("Our cache says " + vcUserName + " has " + priv + " for " + moRef);
               // Each failing pair is added, so a privilege required twice on the same object is
               // listed twice.
               if (!priv.contains(checkedPrivilege)) {
                  // Collect missing privileges by MoRefs
                  if (!issuePrivilegesMap.containsKey(moRef)) {
                     issuePrivilegesMap.put(moRef, new ArrayList<String>());
                  }
                  issuePrivilegesMap.get(moRef).add(checkedPrivilege);
               }
            }

            // Issue findings so far
            if (!issuePrivilegesMap.isEmpty()) {
               NoPermission noPermission = new NoPermission();
               // The headline object and privilege come from the first map entry; with several
               // failing objects, HashMap iteration order decides which one that is.
               ManagedObjectReference moRef = issuePrivilegesMap.keySet().iterator().next();
               noPermission.setObject(moRef);
               noPermission.setPrivilegeId(issuePrivilegesMap.get(moRef).get(0));

               final NoPermission.EntityPrivileges[] missingPrivileges =
                  issuePrivilegesMap.entrySet()
                     .stream()
                     .map(entry -> new NoPermission.EntityPrivileges(entry.getKey(),
                        entry.getValue().toArray(new String[0])))
                     .toArray(NoPermission.EntityPrivileges[]::new);
               noPermission.setMissingPrivileges(missingPrivileges);

               // All missing ids across objects are joined, e.g. A and B on vm-1 plus C on host-1
               // give "A, B, C", in map order.
               String missingPrivilegesStr =
                  issuePrivilegesMap.entrySet()
                     .stream()
                     .flatMap(ePriv -> ePriv.getValue().stream())
                     .collect(Collectors.joining(", "));

               noPermission.setMessage("No privileges: \"" + missingPrivilegesStr + "\" for user \""
                  + vcUserName + "\".");
               throw noPermission;
            }
         } finally {
            ThreadLocalStorage.setSession(orgSession);
         }
      }
   }
}
