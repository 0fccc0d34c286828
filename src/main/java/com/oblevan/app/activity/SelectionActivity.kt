/*
 * Lists the entries of the class_array string resource and shows a short toast with the name of
 * whichever entry is tapped. Each row uses list_layout, with the text placed in its listText view.
 */
package com.oblevan.app.activity

import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.oblevan.app.R

import kotlinx.android.synthetic.main.activity_selection.*

class SelectionActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selection)

        val classNames = resources.getStringArray(R.array.class_array)

        val adapter = ArrayAdapter(
            this, R.layout.list_layout, R.id.listText, classNames
        )

        classList.adapter = adapter
        // getItem(position) returns the tapped string from the same array given to the adapter.
        classList.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, l ->
            val selectedClass = adapter.getItem(position) as String
            Toast.makeText(applicationContext, selectedClass, Toast.LENGTH_SHORT).show()
        }

    }


}
