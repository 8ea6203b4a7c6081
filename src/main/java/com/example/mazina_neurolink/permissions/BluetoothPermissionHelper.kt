package com.example.mazina_neurolink.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Разрешения, без которых не найти обруч по Bluetooth LE и не подключиться к нему. */
object BluetoothPermissionHelper {

    fun getMissingPermissions(context: Context): List<String> {
        // Android 12+ has its own Bluetooth permissions; older versions need location to scan.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    }

    fun buildMissingPermissionsMessage(context: Context, missing: List<String>): String {
        val names = missing.map {
            when (it) {
                Manifest.permission.BLUETOOTH_SCAN -> "поиск устройств рядом"
                Manifest.permission.BLUETOOTH_CONNECT -> "подключение к устройствам рядом"
                else -> "местоположение (Android ищет Bluetooth-устройства только с ним)"
            }
        }
        return "Чтобы найти обруч и подключиться к нему, разрешите: " + names.joinToString(", ") + "."
    }
}
