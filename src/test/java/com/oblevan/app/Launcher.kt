package com.oblevan.app

import android.content.ComponentName
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app as a phone's launcher would, under Robolectric (the host here), and plays a user's steps,
 * one a line, from the file named by -Dsteps (or standard input), printing the screen after each:
 *   click <id> [n] | type <id> <text> | select <id> <position> | back | wait <seconds> | screen
 *   otp <mobile number>   (types the code the backend printed for that number, as the user reads the SMS)
 *   pick <file>           (the system picker returns this file)
 *   push key=value ...    (a push message arrives)  | notification (tap the newest notification)
 *   drag <id> <dx> <dy>   | start <Activity> [key=value ...] (an intent from outside the app)
 *   menu (tap the toolbar's menu button) | network on|off | expire (the server ends the saved session)
 *   date <yyyy> <m> <d> (the open date picker: that day, OK)
 *   sleep <seconds>       (real time passes, as for the backend's clock-driven trips; `wait` only runs the app's clock)
 * Without -Doblevan_base_url it starts the backend stand-in in this JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class, PhoneActivity::class])
class Launcher {
    @Test
    fun run() {
        // The in-JVM backend starts only when no external backend URL is given.
        if (System.getProperty("oblevan_base_url") == null) Host.backend()
        // Without -Dsteps, steps are read from standard input until it ends.
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: generateSequence(::readLine).toList()
        val host = Host().launch()
        println(host.screen())
        // Blank lines and lines starting with # are skipped.
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // Words are split on runs of whitespace, but `type` keeps everything after the id,
            // spaces included: "type etName Asha Rao" types "Asha Rao".
            val w = line.split(Regex("\\s+"))
            // A failing step, including one with missing words, is printed and the run goes on.
            // The screen is still printed after it.
            try {
                when (w[0]) {
                    "click" -> host.click(w[1], w.getOrNull(2)?.toInt() ?: 0)
                    "type" -> host.type(w[1], line.substringAfter(w[1]).trim())
                    "select" -> host.select(w[1], w[2].toInt())
                    "back" -> host.back()
                    "menu" -> host.menu()
                    "network" -> host.network(w[1] == "on")
                    "expire" -> host.endSession()
                    "wait" -> host.wait(w[1].toDouble())
                    "sleep" -> Thread.sleep((w[1].toDouble() * 1000).toLong())
                    "otp" -> host.otp(w[1])
                    "pick" -> host.pick(File(w[1]))
                    "push" -> host.push(w.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
                    "notification" -> host.openNotification()
                    "drag" -> host.drag(w[1], w[2].toFloat(), w[3].toFloat())
                    "start" -> host.launch(Intent().setComponent(ComponentName(RuntimeEnvironment.getApplication(),
                        "com.oblevan.app.activity." + w[1])).apply {
                        // Each extra is a string, split at its first '=', so a value may itself
                        // hold '='.
                        w.drop(2).forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
                    })
                    "date" -> host.date(w[1].toInt(), w[2].toInt(), w[3].toInt())
                    "screen" -> {}
                    else -> println("unknown step")
                }
            } catch (e: Exception) {
                println("step failed: $e")
            }
            println(host.screen())
        }
    }
}
