/*
 * Shows its content only once the camera permission is granted, using Accompanist's
 * multiple-permissions state. On first composition, if the permission is missing, a dialog that
 * cannot be dismissed explains why it is needed. Agreeing marks the permission as requested and
 * starts the system request; declining only shows a toast. Until the permission is granted, a
 * button is shown in place of the content. The button shows the dialog again when a rationale is
 * due or nothing has been requested yet, and otherwise opens the app's settings page. Granting
 * changes the state, which recomposes and shows the children.
 */
package com.zendano.scanking

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState

/**
 * Every entry here must be granted before allPermissionsGranted becomes true and the children are
 * shown.
 */
@OptIn(ExperimentalPermissionsApi::class)
val myPermissions = listOf(
    android.Manifest.permission.CAMERA
)

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun PermissionRequester(
    children: @Composable () -> Unit,
) {
    val myPermissionState = rememberMultiplePermissionsState(permissions = myPermissions)

    val context = LocalContext.current
    // Whether the permission was asked for here: before any request there is no rationale either.
    val requested = remember { mutableStateOf(false) }

    // The key is a constant, so this runs once when the composable enters composition, not on
    // recomposition or after the permission state changes.
    LaunchedEffect(null) {
        if (!myPermissionState.allPermissionsGranted) {
            // 先弹出对话框说明权限原因
            AlertDialog.Builder(context)
                .setTitle("需要相机权限支持")
                .setMessage("我们申请相机权限用于扫描文档，请允许权限以继续使用该功能。")
                .setPositiveButton("同意") { _, _ ->
                    requested.value = true
                    // The flag is set before launching, so a later tap with no rationale is read
                    // as a lasting denial.
                    myPermissionState.launchMultiplePermissionRequest() // 触发权限请求
                }
                .setNegativeButton("取消") { _, _ ->
                    Toast.makeText(context, "功能受限，无法使用", Toast.LENGTH_SHORT).show() // 提示功能受限
                }
                .setCancelable(false)
                .show()
        }
    }

    if (myPermissionState.allPermissionsGranted) {
        // 如果所有权限都已同意，显示内容
        children()
    } else {
        if (!myPermissionState.allPermissionsGranted) {
            // The else path is taken when no rationale should be shown after a request, that is a
            // permanent denial, so the button then opens settings instead of asking again.
            Button(
                onClick = {
                    if (myPermissionState.shouldShowRationale || !requested.value) {
                        // 先弹出对话框说明权限原因
                        AlertDialog.Builder(context)
                            .setTitle("需要相机权限支持")
                            .setMessage("我们申请相机权限用于扫描文档，请允许权限以继续使用该功能。")
                            .setPositiveButton("同意") { _, _ ->
                                requested.value = true
                                myPermissionState.launchMultiplePermissionRequest() // 触发权限请求
                            }
                            .setNegativeButton("取消") { _, _ ->
                                Toast.makeText(
                                    context,
                                    "功能受限，无法使用",
                                    Toast.LENGTH_SHORT
                                ).show() // 提示功能受限
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        // 引导用户去设置页面手动开启权限
                        val settingsIntent =
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The package URI makes the settings screen open this app's own
                                // details page, where the user can enable the camera by hand.
                                data = Uri.parse("package:${context.packageName}")
                            }
                        context.startActivity(settingsIntent)
                    }
                }
            ) {
                Text("未同意权限，点击请求")
            }
        }
    }
}
