package com.almworks.structure.deliver.service

import com.almworks.structure.deliver.example.DeliverHost
import com.atlassian.jira.standin.Site
import java.io.File

/** The site of these tests: users, issue types and structures with permission rules (src/test/resources/rules). */
fun rulesSite(): Site = Site.read(File(Site::class.java.getResource("/rules/site.json")!!.toURI()))

/** Signs [user] in on this thread (null: anonymous), as the host does for a request. */
fun DeliverHost.signIn(user: String?): DeliverHost =
  also { jira.authenticationContext.setLoggedInUser(user?.let { jira.getUser(it) }) }
