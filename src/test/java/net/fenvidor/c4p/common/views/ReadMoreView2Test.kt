/*
 * Lays a ReadMoreView2 out at a fixed width and checks its collapse and expand behaviour. Text
 * that fits shows as given and has no click toggle. Longer text is cut to the readMoreMaxLine
 * lines with "read more" appended. Each click then switches between the full text followed by
 * "read less" and the trimmed form.
 */
package net.fenvidor.c4p.common.views

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics measure text for real, so line breaks and the trimmed length come from actual
 * layout.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadMoreView2Test {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun longTextCollapsesToTheLinesOfItsAttributeAndTogglesOnTap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The attributes give the line limit and the first text, as they would in XML.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.readMoreMaxLine, "2")
            .addAttribute(R.attr.readMoreText, "A short story")
            .build()
        val view = ReadMoreView2(activity, attrs)
        // A width of 400 pixels fixes where lines wrap.
        activity.setContentView(FrameLayout(activity).apply { addView(view, ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT)) })
        shadowOf(Looper.getMainLooper()).idle()
        // Text that fits keeps no toggle.
        assertEquals("A short story", view.text.toString())
        assertFalse(view.hasOnClickListeners())

        // Sixty words, "word1 word2 … word60", are far more than two lines at that width.
        val story = (1..60).joinToString(" ") { "word$it" }
        view.setText(story)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, view.maxLines)
        assertFalse(view.isReadMore())
        assertTrue(view.text.endsWith("read more"))
        // The trimmed text is a non-empty prefix of the story, so it is cut and never rewritten.
        assertTrue(view.getTrimmedText().isNotEmpty() && story.startsWith(view.getTrimmedText()))
        assertTrue(view.getTrimmedText().length < story.length)

        view.performClick()
        assertTrue(view.isReadMore())
        // Expanding shows the whole story followed by " read less".
        assertEquals("$story read less", view.text.toString())

        view.performClick()
        assertFalse(view.isReadMore())
        assertTrue(view.text.endsWith("read more"))
    }
}
