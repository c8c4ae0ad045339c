/*
 * Checks that PermissionRequester shows its child content only when the camera permission is
 * granted. Otherwise it shows its request prompt text in place of the content.
 */
package com.zendano.scanking

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.material.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRequesterTest {
    /**
     * The rule hosts a plain ComponentActivity, so setContent can compose the requester on its
     * own.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun grantedShowsChildren() {
        // The grant is made before setContent, so the first composition already sees the
        // permission.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.CAMERA)
        rule.setContent { PermissionRequester { Text("camera screen") } }
        rule.onNodeWithText("camera screen").assertExists()
        rule.onNodeWithText("未同意权限，点击请求").assertDoesNotExist()
    }

    @Test
    fun deniedShowsRequestButton() {
        // No grant is made here, so the camera permission is still denied under Robolectric.
        rule.setContent { PermissionRequester { Text("camera screen") } }
        rule.onNodeWithText("未同意权限，点击请求").assertExists()
        rule.onNodeWithText("camera screen").assertDoesNotExist()
    }
}
