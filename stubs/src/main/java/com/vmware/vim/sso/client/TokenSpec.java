/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client;

/** What a token is asked for with: lifetime, renewability, delegation. */
public final class TokenSpec {
   private final long tokenLifetime;
   private final boolean renewable;
   private final DelegationSpec delegationSpec;

   private TokenSpec(Builder b) {
      this.tokenLifetime = b.tokenLifetime;
      this.renewable = b.renewable;
      this.delegationSpec = b.delegationSpec;
   }

   public long getTokenLifetime() { return tokenLifetime; }
   public boolean isRenewable() { return renewable; }
   public DelegationSpec getDelegationSpec() { return delegationSpec; }

   public static final class Builder {
      private final long tokenLifetime;
      private boolean renewable;
      private DelegationSpec delegationSpec;

      public Builder(long tokenLifetimeSec) {
         this.tokenLifetime = tokenLifetimeSec;
      }

      public Builder delegationSpec(DelegationSpec spec) {
         this.delegationSpec = spec;
         return this;
      }

      public Builder renewable(boolean value) {
         this.renewable = value;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }

   public static final class DelegationSpec {
      private final boolean delegable;
      private final String delegateTo;

      public DelegationSpec(boolean delegable) {
         this(delegable, null);
      }

      public DelegationSpec(boolean delegable, String delegateTo) {
         this.delegable = delegable;
         this.delegateTo = delegateTo;
      }

      public boolean isDelegable() { return delegable; }
      public String getDelegateTo() { return delegateTo; }
   }
}
