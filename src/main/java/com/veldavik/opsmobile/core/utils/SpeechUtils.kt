/*
 * Launches the platform speech recognizer for free-form dictation, and the result is delivered to
 * the calling activity's onActivityResult under the given request code.
 */
package com.veldavik.opsmobile.core.utils

import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SpeechUtils {
    companion object {
        fun startVoiceRecognitionActivity(context: AppCompatActivity, requestCode: Int) {
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech to Text")
                }
                context.startActivityForResult(intent, requestCode)
            } catch (ex: Exception) {
                PLog.logException(this::class.java.simpleName, ex)
                Toast.makeText(context, "Unable to perform speech to text", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
