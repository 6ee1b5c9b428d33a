/*
 * Drives the session-based authorization path against an appliance registry that is started once
 * for the class. The start method gives the test user two roles through grant(), and every test
 * depends on that setup. Call acts as an incoming server activation, and method() builds a
 * ManagedMethod that carries the privilege ids the server's type information would hold. The tests
 * feed these to SessionAuthorizer, to JvslActivationValidator followed by
 * CustomPrivilegeValidator, to the privilege suppliers, to VcSessionService and to RequestInfo,
 * and check which grant, fault or privilege comes back. Log lines are caught from standard error
 * with stderrOf, and the per-thread session in ThreadLocalStorage is cleared after each test.
 */
package com.vmware.jvsl.security.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionImpl;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.jvsl.security.authorization.CustomPrivilegeValidator.HandlerFeedback;
import com.vmware.jvsl.sessions.net.ServerRegistryApplianceTest;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.util.HashGenerator;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.Authorizer;
import com.vmware.vim.vmomi.server.Authorizer.MoRefPrivilege;
import com.vmware.vim.vmomi.server.common.BindingInfo;
import com.vmware.vim.vmomi.server.common.TcpBindingInfo;
import com.vmware.vim.vmomi.server.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The authorization of calls against the appliance, through the registry of jvsl's tests. The test is
 * the vmomi server handing in activations and the caller that keeps the sessions: the user's session
 * is SESSION. The user holds Browser (Datastore.Browse, System.Read) on datastore-1 and, on the root
 * folder only, Creator (Folder.Create); folders are checked on the root folder, other types on themselves.
 */
class AuthorizationApplianceTest {
   private static final String USER = TestAppliance.USER;
   /**
    * SESSION is the only key that LOOKUP resolves to a user, so a Call with any other key, or with
    * none, has no user behind it.
    */
   private static final String SESSION = "vlsi-session-1";
   private static final ManagedObjectReference DS = new ManagedObjectReference("Datastore", "datastore-1");
   private static final ManagedObjectReference DC = new ManagedObjectReference("Datacenter", "datacenter-1");
   /**
    * Returned by LOOKUP for SESSION; the supplier and session-service tests also put it on the
    * thread as the caller's session.
    */
   private static final UserSession USER_SESSION = new UserSessionImpl("key-auth", USER, "User",
         Calendar.getInstance(), Calendar.getInstance(), "en", null, null, false, null);
   /**
    * Resolves activations through their session id only; updateLastActiveTime does nothing, so no
    * test depends on activity times.
    */
   private static final UserSessionLookup LOOKUP = new UserSessionLookup() {
      @Override
      public UserSession findUserSession(String key) {
         return SESSION.equals(key) ? USER_SESSION : null;
      }

      @Override
      public UserSession findUserSession(Activation activation) {
         // A Call built with a null session returns null from getSession, so this guard turns an
         // anonymous call into "no user" instead of a NullPointerException.
         return activation.getSession() == null ? null : findUserSession(activation.getSession().getId());
      }

      @Override
      public void updateLastActiveTime(Activation activation) {
      }
   };
   /**
    * vc and root are set once in start() and are read by grant() and by every test, so start()
    * must run before either is used.
    */
   private static VcServer vc;
   private static ManagedObjectReference root;

   @BeforeAll
   static void start() throws Exception {
      // The registry has to be running before the local VC server and its root folder can be read
      // from it.
      ServerRegistryApplianceTest.start();
      vc = ServerRegistryApplianceTest.registry().getLocalVcServer();
      root = vc.getAdminView().getConnectionContext().getSic().getRootFolder();
      // Browser is granted with propagation on datastore-1, while Creator is granted on the root
      // folder without it, so child folders such as group-v1 do not inherit Folder.Create.
      grant(DS, "Browser", true, "Datastore.Browse", "System.Read");
      grant(root, "Creator", false, "Folder.Create");
   }

   @AfterAll
   static void stop() throws Exception {
      ServerRegistryApplianceTest.stop();
   }

   @AfterEach
   void clearThread() {
      // Tests that call ThreadLocalStorage.setSession would otherwise leave their session on the
      // thread for later tests.
      ThreadLocalStorage.clear();
   }

   /** Gives the user a new role on the entity, through the admin view. */
   private static void grant(ManagedObjectReference entity, String role, boolean propagate, String... privileges)
         throws Exception {
      VcServerView admin = vc.getAdminView();
      // The stub is built from the admin view, so the role and permission are created with admin
      // rights rather than the test user's.
      AuthorizationManager am = admin.createStub(AuthorizationManager.class,
            admin.getConnectionContext().getSic().getAuthorizationManager());
      // addRole reports the new role id through this future; id.get() below blocks until it
      // arrives, so the permission is only set with a known role id.
      BlockingFuture<Integer> id = new BlockingFuture<>();
      am.addRole(role, privileges, id);
      // Each Permission binds USER as a user principal, not a group, to the new role on the
      // entity, with propagate deciding whether children inherit it.
      am.setEntityPermissions(entity, new AuthorizationManager.Permission[] {
            new AuthorizationManager.Permission(null, USER, false, id.get(), propagate) });
   }

   /** One incoming call as the server hands it over: from 127.0.0.1:50000, in operation op-1. */
   static class Call implements Activation, Activation.Request, TcpBindingInfo {
      /**
       * Holds whatever is stored on this call through putActivationObject, and lives only as long
       * as the Call.
       */
      private final Map<String, Object> objects = new HashMap<>();
      private final RequestContext context = new RequestContextImpl();
      private final String session;
      private final ManagedObjectReference target;
      private final ManagedMethod method;
      private final Object[] args;

      Call(String session, ManagedObjectReference target, ManagedMethod method, Object... args) {
         this.session = session;
         this.target = target;
         this.method = method;
         this.args = args;
         // This id is what the audit lines show as "operationId: op-1" and the RequestInfo line
         // shows as "operationID=op-1".
         context.put("operationID", "op-1");
      }

      @Override public Request getRequest() { return this; }
      @Override public ManagedMethod getMethod() { return method; }
      /**
       * The target is wrapped in a lambda ManagedObject that returns it as its reference; the
       * login call passes null here.
       */
      @Override public ManagedObject getTarget() { return () -> target; }
      @Override public Object[] getArgs() { return args; }
      @Override public Session getSession() { return session == null ? null : () -> session; }
      @Override public void putActivationObject(String key, Object value) { objects.put(key, value); }
      @Override public Object getActivationObject(String key) { return objects.get(key); }
      @Override public RequestContext getRequestContext() { return context; }
      @Override public BindingInfo getBindingInfo() { return this; }
      @Override public InetAddress getPeerAddress() { return InetAddress.getLoopbackAddress(); }
      @Override public int getPeerPort() { return 50000; }
   }

   /** A method of the type as the server's type information declares it: its privilege and its parameters'. */
   private static ManagedMethod method(String type, String name, String privilege, String... parameterPrivileges) {
      // The owner type comes from the real type map, so type must name a known managed object type
      // or the cast and lookup fail.
      ManagedObjectType owner = (ManagedObjectType) VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      VmodlField[] fields = new VmodlField[parameterPrivileges.length];
      // Parameter i is named "arg" + i and carries parameterPrivileges[i]; a null entry means no
      // custom privilege, e.g. browse(null, "Custom.Owner") leaves arg0 unchecked and ties arg1 to
      // Custom.Owner.
      for (int i = 0; i < fields.length; i++) {
         String field = "arg" + i;
         String fieldPrivilege = parameterPrivileges[i];
         fields[i] = new VmodlField() {
            @Override public String getName() { return field; }
            @Override public String GetPrivilegeId() { return fieldPrivilege; }
         };
      }
      return new ManagedMethod() {
         @Override public String getName() { return name; }
         @Override public String getWsdlName() { return name; }
         @Override public String getPrivilegeId() { return privilege; }
         @Override public VmodlField[] getParameters() { return fields; }
         @Override public ManagedObjectType getManagedObjectType() { return owner; }
         // No test reads the method name object, so it is left null.
         @Override public MethodName getMethodName() { return null; }
      };
   }

   private static SessionAuthorizer authorizer() {
      // The set lets the login method through with no session, as the first test shows, and the
      // predicate is false only for Folder, the type the class comment says is checked on the root
      // folder.
      SessionAuthorizer authorizer = new SessionAuthorizer(new VcPrivilegeSupplier(ServerRegistryApplianceTest.registry()),
            Set.of("SessionManager.login"), type -> !type.equals("Folder"), LOOKUP);
      // init() is called before the authorizer is returned, and the tests that build their own
      // authorizer do the same before use.
      authorizer.init();
      return authorizer;
   }

   private static String stderrOf(Runnable r) {
      PrintStream err = System.err;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // The stream flushes on each write, and the old stream is restored in finally even if r
      // throws, so later output goes back to the real stderr.
      System.setErr(new PrintStream(buf, true));
      try {
         r.run();
      } finally {
         System.setErr(err);
      }
      return buf.toString();
   }

   @Test
   void sessionAuthorizerGrantsOrNamesWhatIsMissingAndAudits() {
      SessionAuthorizer authorizer = authorizer();
      ManagedMethod getName = method("Datastore", "getName", null);
      HandlerFeedback granted = new HandlerFeedback();
      HandlerFeedback refused = new HandlerFeedback();
      HandlerFeedback anonymous = new HandlerFeedback();
      HandlerFeedback login = new HandlerFeedback();

      String log = stderrOf(() -> {
         // Passes because the user has Datastore.Browse on datastore-1 through Browser and
         // Folder.Create on the root folder through Creator.
         authorizer.authorize(new Call(SESSION, DS, getName), List.of(new MoRefPrivilege(DS, "Datastore.Browse"),
               new MoRefPrivilege(root, "Folder.Create")), granted);
         // Browse is held but both deletes are not, so the fault should list only Datastore.Delete
         // on DS and Folder.Delete on the root folder.
         authorizer.authorize(new Call(SESSION, DS, getName), List.of(new MoRefPrivilege(DS, "Datastore.Browse"),
               new MoRefPrivilege(DS, "Datastore.Delete"), new MoRefPrivilege(root, "Folder.Delete")), refused);
         // A null session means no user, so the result is NotAuthenticated rather than
         // NoPermission.
         authorizer.authorize(new Call(null, DS, getName), List.of(new MoRefPrivilege(DS, "Datastore.Browse")), anonymous);
         authorizer.authorize(new Call(null, null, method("SessionManager", "login", null)), List.of(), login);
      });

      assertTrue(granted.isAuthorized());
      NoPermission missing = assertInstanceOf(NoPermission.class, refused.getSecurityError());
      assertEquals(Map.of(DS, List.of("Datastore.Delete"), root, List.of("Folder.Delete")),
            Arrays.stream(missing.getMissingPrivileges()).collect(Collectors.toMap(
                  NoPermission.EntityPrivileges::getEntity, p -> List.of(p.getPrivilegeIds()))));
      NotAuthenticated notLoggedIn = assertInstanceOf(NotAuthenticated.class, anonymous.getSecurityError());
      // The fault names the first requested object and privilege, datastore-1 and
      // Datastore.Browse.
      assertEquals(DS, notLoggedIn.getObject());
      assertEquals("Datastore.Browse", notLoggedIn.getPrivilegeId());
      assertTrue(login.isAuthorized());
      Matcher audit = Pattern.compile("AUDITLOG - \\(" + SessionAuthorizer.class.getName()
            + "\\) operationId: op-1, .* state: (\\w+)").matcher(log);
      // Each of the four calls logs STARTED, and the refused and anonymous calls each add FAILED
      // right after, giving S, S, F, S, F, S in call order; granted calls add no second line.
      assertEquals(List.of("STARTED", "STARTED", "FAILED", "STARTED", "FAILED", "STARTED"),
            audit.results().map(m -> m.group(1)).toList(), log);
   }

   @Test
   void sessionAuthorizerChecksEachObjectOfATypeOnItsOwn() {
      // With type -> true, folders are also checked on themselves, so Folder.Create passes on the
      // root folder but fails on group-v1.
      SessionAuthorizer authorizer = new SessionAuthorizer(new VcPrivilegeSupplier(ServerRegistryApplianceTest.registry()),
            Set.of(), type -> true, LOOKUP);
      authorizer.init();
      ManagedObjectReference vmFolder = new ManagedObjectReference("Folder", "group-v1");
      HandlerFeedback refused = new HandlerFeedback();

      stderrOf(() -> authorizer.authorize(new Call(SESSION, root, method("Folder", "getName", null)),
            List.of(new MoRefPrivilege(root, "Folder.Create"), new MoRefPrivilege(vmFolder, "Folder.Create")), refused));

      // Creator is granted on the root folder alone
      assertEquals(vmFolder, assertInstanceOf(NoPermission.class, refused.getSecurityError()).getObject());
   }

   /** The server's part: the validators in turn, up to the first fault; null when all find the call valid. */
   private static MethodFault validate(Activation call, ActivationValidator... validators) {
      for (ActivationValidator validator : validators) {
         // One-element arrays let the anonymous Future write results that the loop then reads.
         MethodFault[] fault = { null };
         boolean[] valid = { false };
         validator.validate(call, new ActivationValidator.Future() {
            @Override public void setValid() { valid[0] = true; }
            @Override public boolean isValid() { return valid[0]; }
            @Override public void setFault(MethodFault f) { fault[0] = f; }
            @Override public MethodFault getFault() { return fault[0]; }
         });
         // Read right after validate returns, so the validator must settle the Future before
         // returning, or the call counts as invalid with a null fault.
         if (!valid[0]) {
            return fault[0];
         }
      }
      return null;
   }

   @Test
   void validatorsCheckTheMethodsPrivilegeThenTheCustomOnesOfItsArguments() {
      // The caller's handler: the argument must name the calling user, as found by the validator before.
      PrivilegeHandler owner = new PrivilegeHandler() {
         @Override public Class<?> getTargetType() { return String.class; }
         @Override public String getPrivilege() { return "Custom.Owner"; }

         @Override
         public Authorizer.Future handle(Object target, Activation activation) {
            HandlerFeedback feedback = new HandlerFeedback();
            // RequestInfo.get only finds the info that the JVSL validator attached earlier, so
            // jvsl must come before custom in validate().
            if (target.equals(RequestInfo.get(activation).userName)) {
               feedback.setAuthorized();
            } else {
               feedback.setSecurityError(new NoPermission());
            }
            return feedback;
         }
      };
      ActivationValidator jvsl = new JvslActivationValidator(authorizer(), LOOKUP);
      ActivationValidator custom = new CustomPrivilegeValidator(List.of(owner));
      ManagedMethod browse = method("Datastore", "browse", "Datastore.Browse", null, "Custom.Owner");

      // arg1 equals the calling user, so Custom.Owner passes; with "someone" the handler sets
      // NoPermission.
      assertNull(validate(new Call(SESSION, DS, browse, "path", USER), jvsl, custom));
      assertInstanceOf(NoPermission.class, validate(new Call(SESSION, DS, browse, "path", "someone"), jvsl, custom));
      // The "dynamic" privilege resolves to System.Read here, which the user lacks on the root
      // folder because Creator grants only Folder.Create.
      NoPermission dynamic = assertInstanceOf(NoPermission.class,
            validate(new Call(SESSION, root, method("Folder", "getName", "dynamic")), jvsl, custom));
      assertEquals("System.Read", dynamic.getPrivilegeId());
      // No handler is registered for Custom.Name, and the fault message quotes that privilege
      // name.
      MethodFault unhandled = validate(new Call(SESSION, DS, method("Datastore", "rename", null, "Custom.Name"), "x"),
            jvsl, custom);
      assertTrue(unhandled.getMessage().contains("\"Custom.Name\""), unhandled.getMessage());
   }

   @Test
   void suppliersReadTheUsersRolesAndTheCacheKeepsThemUntilRefresh() throws Exception {
      // The caller's part: the privileges asked for are those of the session on the thread.
      ThreadLocalStorage.setSession(USER_SESSION);
      VcPrivilegeSupplier supplier = new VcPrivilegeSupplier(ServerRegistryApplianceTest.registry());
      CachedPrivilegeSupplier cached = new CachedPrivilegeSupplier(supplier);

      // The uncached supplier reads the Browser privileges held on datastore-1.
      assertEquals(Set.of("Datastore.Browse", "System.Read"), supplier.getPrivileges(DS, USER));
      // Called without an entity, the cache answers for the root folder and reports that folder as
      // the MoRef.
      PrivilegeSupplier.Privileges onRoot = cached.getPrivileges(USER);
      assertEquals(root, onRoot.getMoRef());
      assertEquals(Set.of("Folder.Create"), onRoot.getPrivileges());
      assertEquals(Set.of(), cached.getPrivileges(DC, USER));

      // The cached supplier still returns the empty set read before the grant; only refresh()
      // makes it read the new Deployer role.
      grant(DC, "Deployer", false, "VirtualMachine.Inventory.Create");
      assertEquals(Set.of(), cached.getPrivileges(DC, USER));
      cached.refresh();
      assertEquals(Set.of("VirtualMachine.Inventory.Create"), cached.getPrivileges(DC, USER));
   }

   @Test
   void sessionServiceChecksTheSessionAndItsPrivilegesOnTheRootOrAnEntity() throws Exception {
      ThreadLocalStorage.setSession(USER_SESSION);
      String sessionId = vc.getVcUserView().getSessionId();
      VcServerView admin = vc.getAdminView();
      VcSessionService service = new VcSessionService();

      // Passes for USER, the session's user; a different user name raises SecurityError.
      service.checkSession(admin, sessionId, USER);
      assertThrows(SecurityError.class, () -> service.checkSession(admin, sessionId, "hms-solution"));
      // Without an entity the privilege is checked on the root folder, so Folder.Create passes and
      // System.Read fails with the root folder as its object.
      service.checkPrivilege(admin, sessionId, "Folder.Create");
      service.checkPrivilege(admin, sessionId, DS, "Datastore.Browse", "System.Read");
      NoPermission onRoot = assertThrows(NoPermission.class, () -> service.checkPrivilege(admin, sessionId, "System.Read"));
      assertEquals(root, onRoot.getObject());
      NoPermission onDs = assertThrows(NoPermission.class, () -> service.checkPrivilege(admin, sessionId, DS,
            "Datastore.Delete", "Datastore.Browse", "Datastore.Move"));
      // Only the privileges that are not held are reported, in the order asked: Datastore.Delete
      // and Datastore.Move, not Datastore.Browse.
      assertEquals(DS, onDs.getMissingPrivileges()[0].getEntity());
      assertEquals(List.of("Datastore.Delete", "Datastore.Move"), List.of(onDs.getMissingPrivileges()[0].getPrivilegeIds()));
   }

   @Test
   void requestInfoDescribesTheCallInItsLogLineAndStaysWithIt() {
      Call call = new Call(SESSION, DS, method("Datastore", "getName", null));

      // The constructor writes the line to stderr, and RequestInfo.get(call) below finds the same
      // info through the call.
      String log = stderrOf(() -> new RequestInfo(call, LOOKUP));

      RequestInfo info = RequestInfo.get(call);
      String expected = "[method: Datastore.getName; target: datastore-1; user: " + USER
            + "; client: 127.0.0.1:50000; operationID=op-1; sessionID=" + HashGenerator.generateTruncated(SESSION) + "]";
      assertEquals(expected, info.getInfo());
      assertTrue(log.contains(expected), log);
      assertSame(USER_SESSION, info.userSession);
      assertEquals(SESSION, info.vlsiSession.getId());
   }
}
