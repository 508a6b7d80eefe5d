/*
 * Checks the resource IDs declared by the app's and libraries' R classes against the resources
 * Robolectric loads. Each field must resolve to a resource of the same type and name, and two
 * layouts must inflate with the ids their views carry.
 */
package com.ralvovex.valigate.app

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinkedResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyIdOfTheSourceTreesRClassesNamesItsResource() {
        val rClasses = listOf(
            R::class.java,
            com.ralvovex.valigate.R::class.java,
            androidx.recyclerview.R::class.java,
            androidx.lifecycle.runtime.R::class.java,
        )
        // Each nested class of an R class is a resource type such as layout or id; styleable is
        // skipped because its fields are attribute arrays and indexes, not resource IDs.
        val fields = rClasses.flatMap { it.declaredClasses.toList() }
            .filter { it.simpleName != "styleable" }
            .flatMap { type -> type.declaredFields.map { type.simpleName to it } }

        // The exact count makes the test fail when resources are added to or removed from these R
        // classes, so it must be updated along with them.
        assertEquals(171, fields.size)
        fields.forEach { (type, field) ->
            val id = field.getInt(null)
            // getResourceName returns "package:type/name"; dropping the part before ':' leaves,
            // for example, "layout/activity_main" to compare with the type and field name.
            assertEquals("$type/${field.name}", context.resources.getResourceName(id).substringAfter(':'))
        }
    }

    @Test
    fun layoutsInflateWithTheirIds() {
        val inflater = LayoutInflater.from(context)
        // With a null root, inflate returns the layout's own root view, so its id is the one the
        // layout gives it.
        val main = inflater.inflate(R.layout.activity_main, null)
        assertEquals(R.id.content, main.id)

        val valigate = inflater.inflate(com.ralvovex.valigate.R.layout.fragment_valigate, null)
        assertEquals(com.ralvovex.valigate.R.id.container_fragments, valigate.id)
        listOf(
            com.ralvovex.valigate.R.id.container_fragments_capture,
            com.ralvovex.valigate.R.id.container_fragments_content,
            com.ralvovex.valigate.R.id.container_fragments_modal,
            com.ralvovex.valigate.R.id.capture_top_space,
        ).forEach { assertNotNull(valigate.findViewById<View>(it)) }
    }
}
