package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.pbm.profile.ProfileManager;

/**
 * {@link ServerView} specific to the {@link PbmServer} consumer.
 *
 */
public interface PbmServerView extends ServerView<PbmConnectionContext> {
   ProfileManager getPbmProfileManager();
}
