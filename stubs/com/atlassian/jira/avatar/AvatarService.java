// Stand-in for com.atlassian.jira.avatar.AvatarService (Jira's avatar service), written from the project's
// calls.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;

public interface AvatarService {
  URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser);
}
