/*
 * Holds the product id and the license-key and start-time property paths that the vendor license
 * manager uses.
 */
@file:JvmName("DeliverLicenseManagerKt")

package com.almworks.structure.deliver.lifecycle

internal const val DELIVER_PRODUCT_ID = 114L
internal const val DELIVER_LICENSE_KEY_PATH = "com.almworks.structure.deliver.license"
internal const val DELIVER_LICENSE_START_TIME_PATH = "com.almworks.structure.deliver.license.starttime"
