/*
 * Builds the spacer inlay that sits at the end of a notebook cell's last line and, depending on
 * the cell types around it, shows a progress bar or an execution-time label. Factory.compute runs
 * once per interval, with the iterator placed just before that interval. It peeks at the following
 * interval to choose a border kind, then fetches the cell's progress status from the project's
 * status manager. It then either reuses an existing controller with the same offset and status, or
 * builds a new one. The panel's content is fixed at construction, while setStatus runs after every
 * compute to update the bar's running state and visibility.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.Consumer
import com.intellij.util.ui.EDT
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.GridLayout
import java.awt.Rectangle
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.JupyterInlayProgressStatusManager
import org.jetbrains.plugins.notebooks.ui.editor.ui.JupyterProgressBarUI
import org.jetbrains.plugins.notebooks.ui.visualization.NotebookBelowCellCellGutterLineMarkerRenderer
import org.jetbrains.plugins.notebooks.ui.visualization.NotebookEditorAppearance
import org.jetbrains.plugins.notebooks.ui.visualization.notebookAppearance
import org.jetbrains.plugins.notebooks.visualization.NotebookCellInlayController
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointerFactory
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.InlayProgressStatus
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.ProgressStatus
import org.jetbrains.plugins.notebooks.visualization.ui.SteadyUIPanel
import org.jetbrains.plugins.notebooks.visualization.ui.addComponentInlay

/**
 * The constructor is private, so instances come only from Factory.compute, which decides between
 * reusing a controller and creating one.
 */
class BelowCellInlayController private constructor(
  override val factory: Factory,
  editor: EditorImpl,
  lines: IntRange,
  belowCellBorderKind: BelowCellBorderKind,
  val status: InlayProgressStatus?
) : NotebookCellInlayController {

  class Factory : NotebookCellInlayController.Factory {
    override fun compute(
      editor: EditorImpl,
      currentControllers: Collection<NotebookCellInlayController>,
      intervalIterator: ListIterator<NotebookCellLines.Interval>
    ): NotebookCellInlayController? {
      if (!editor.isJupyter) return null
      // This must run before next(), because chooseCellBorderKind leaves the iterator where it
      // found it, so the next() below consumes the current interval.
      val belowCellBorderKind = chooseCellBorderKind(intervalIterator)

      val interval = intervalIterator.next()

      val factory = NotebookIntervalPointerFactory.get(editor)
      val cellPointer = factory.create(interval)
      // The status is looked up only for border kinds that have a progress bar, and an editor with
      // no project yields no controller at all.
      val status = if (belowCellBorderKind.hasProgressBar) {
        val project = editor.project ?: return null
        project.service<JupyterInlayProgressStatusManager>().getProgressStatus(editor, cellPointer)
      }
      else {
        null
      }

      // A controller is reused only if its inlay is bound to preceding text, sits at the end of
      // the same last line and has an equal status. A changed status therefore builds a new
      // controller whose panel gets the label or bar that matches it.
      val oldController = currentControllers.asSequence().filterIsInstance<BelowCellInlayController>().firstOrNull {
        it.inlay.isRelatedToPrecedingText && it.inlay.offset == offset(editor.document, interval.lines) && it.status == status
      }
      val controller = if (oldController != null) {
        // On reuse only the border kind changes; the panel UI reads it through a property
        // reference, so the next paint uses the new kind, while customHeight and the panel content
        // stay as built.
        oldController.belowCellBorderKind = belowCellBorderKind
        oldController
      }
      else {
        BelowCellInlayController(this, editor, interval.lines, belowCellBorderKind,status)
      }
      // This runs for both reused and new controllers, so the bar state always follows the latest
      // status.
      controller.setStatus(belowCellBorderKind.hasProgressBar, status)
      return controller
    }
  }

  /**
   * This is mutable so that Factory can update it on reuse, and BelowCellPanelUI reads it on every
   * paint through ::belowCellBorderKind.
   */
  private var belowCellBorderKind: BelowCellBorderKind = belowCellBorderKind

  /**
   * The height is computed once, from the status passed at construction.
   */
  private val customHeight: Int =
    expandedInlaySize(status, editor.notebookAppearance)

  private fun expandedInlaySize(status: InlayProgressStatus?, notebookAppearance: NotebookEditorAppearance): Int {
    return if (isStoppedStatus(status) && flagIncludeInlayWithExecutionTime) notebookAppearance.EXECUTION_TIME_HEIGHT else notebookAppearance.SPACER_HEIGHT
  }


  /**
   * The getter reads the registry on every access instead of caching the value.
   */
  private val flagIncludeInlayWithExecutionTime: Boolean
    get() = Registry.`is`("jupyter.editor.inlay.progress.time")

  private fun isStoppedStatus(status: InlayProgressStatus?) = status?.progress == ProgressStatus.STOPPED_ERROR || status?.progress == ProgressStatus.STOPPED_OK

  /**
   * The result is the largest unit below the next threshold. For example, 500 ms gives "500ms", 90
   * s gives "1m" because it is under an hour, and 3,725 s gives "1h 2m" because the hours branch
   * prints the hour and minute parts.
   */
  private fun presentableTimeDiff(startDateTime: LocalDateTime, endDateTime: LocalDateTime): String {
    val diff = Duration.between(startDateTime, endDateTime)
    return when {
      (diff < Duration.ofSeconds(1)) -> "${diff.toMillis()}ms"
      (diff < Duration.ofMinutes(1)) -> "${diff.toSeconds()}s"
      (diff < Duration.ofHours(1))   -> "${diff.toMinutes()}m"
      (diff < Duration.ofDays(1))    -> "${diff.toHoursPart()}h ${diff.toMinutesPart()}m"
      else                           -> "${diff.toDaysPart()}d ${diff.toHoursPart()}h ${diff.toMinutesPart()}m"
    }
  }

  private val steadyUI = JupyterProgressBarUI()
  /**
   * updateUI is overridden so that a look-and-feel change keeps steadyUI instead of installing a
   * default bar UI.
   */
  private val progress = object : JProgressBar(0, 100) {
    public override fun updateUI() {
      setUI(steadyUI)
    }
  }.apply {
    setStopped(this)
    setUI(steadyUI)
  }

  private val panel: JPanel

  init {
    val panelUI = BelowCellPanelUI(editor, ::belowCellBorderKind, this, customHeight)
    panel = SteadyUIPanel(panelUI).apply {
      this.layout = GridLayout(1, 1)
      // The label is shown only for a stopped status when the registry flag is on, and only if
      // both the previous and the current timestamps exist. It shows the time between them and the
      // current time formatted with dateFormatter.
      if (isStoppedStatus(status) && flagIncludeInlayWithExecutionTime) {
        val previousStopTime = status?.statusDateTimeStamp?.previousStatusDateTime
        val currentStopTime = status?.statusDateTimeStamp?.statusStartDateTime

        if (previousStopTime != null && currentStopTime != null) {
          val message = JupyterBundle.message("jupyter.inlay.progress.time.finished",
                                              presentableTimeDiff(previousStopTime, currentStopTime), currentStopTime.format(dateFormatter))
          val infoLabel = JLabel(message).apply {
            font = JBFont.small()
            foreground = UIUtil.getLabelInfoForeground()
          }
          add(infoLabel, BorderLayout.WEST)
        }
      }
      else if (belowCellBorderKind.hasProgressBar) {
        val appearance = editor.notebookAppearance

        // The progress panel shares the same panel UI as the outer panel.
        val progrPanel = SteadyUIPanel(panelUI).apply {
          progress.setUI(steadyUI)
          add(progress)
          // The top inset of SPACER_HEIGHT minus PROGRESS_STATUS_HEIGHT pushes the bar to the
          // bottom of the spacer, and a 7 px right inset keeps it off the edge.
          border = BorderFactory.createEmptyBorder(appearance.SPACER_HEIGHT - appearance.PROGRESS_STATUS_HEIGHT, 0, 0, 7)
          layout = GridLayout(1, 1)
        }

        add(progrPanel)
      }
    }
  }

  /**
   * The inlay is placed at the end of the cell's last line and bound to the text before it, which
   * is what the reuse check in Factory compares.
   */
  override val inlay: Inlay<*> =
    editor.addComponentInlay(panel,
                             isRelatedToPrecedingText,
                             false,
                             priority = editor.notebookAppearance.JUPYTER_CELL_SPACERS_INLAY_PRIORITY,
                             offset = offset(editor.document, lines))

  override fun paintGutter(editor: EditorImpl, g: Graphics, r: Rectangle, interval: NotebookCellLines.Interval) {

  }

  /**
   * Only code cells get the marker. It is a highlighter on layer 1000 over the cell's full lines,
   * whose renderer receives this inlay's id and customHeight.
   */
  override fun createGutterRendererLineMarker(editor: EditorEx, interval: NotebookCellLines.Interval) {
    if (interval.type == NotebookCellLines.CellType.CODE) {
      val changeAction =
        Consumer<RangeHighlighterEx> {
          it.lineMarkerRenderer = NotebookBelowCellCellGutterLineMarkerRenderer(it, (this.inlay as RangeMarkerEx).id, this.customHeight)
        }
      editor.markupModel.addRangeHighlighterAndChangeAttributes(null, editor.document.getLineStartOffset(interval.lines.first),
                                                                editor.document.getLineEndOffset(interval.lines.last),
                                                                1000,
                                                                HighlighterTargetArea.LINES_IN_RANGE,
                                                                false,
                                                                changeAction)
    }

  }


  /**
   * When showProgressBar is false the bar is stopped and hidden. A RUNNING status makes it run and
   * show, and any other status, including null, stops it but keeps it visible.
   */
  private fun setStatus(showProgressBar: Boolean, status: InlayProgressStatus?) {
    EDT.assertIsEdt()

    val shouldBeVisible: Boolean
    if (!showProgressBar) {
      setStopped(progress)
      shouldBeVisible = false
    }
    else if (status?.progress == ProgressStatus.RUNNING) {
      setRunning(progress)
      shouldBeVisible = true
    }
    else {
      setStopped(progress)
      shouldBeVisible = true
    }

    progress.isVisible = shouldBeVisible
  }

  companion object {
    /**
     * The inlay offset is the end of the cell's last line.
     */
    private fun offset(document: Document, codeLines: IntRange) = document.getLineEndOffset(codeLines.last)

    // Peeks at the following interval, then restores the iterator to its original position.
    private fun chooseCellBorderKind(intervalIterator: ListIterator<NotebookCellLines.Interval>): BelowCellBorderKind {
      val currentInterval = intervalIterator.next()
      val nextInterval = if (intervalIterator.hasNext()) intervalIterator.next().also { intervalIterator.previous() } else null
      intervalIterator.previous()

      // When there is no next interval, nextIsCode is false, so the last code cell in the notebook
      // gets CodeCellToTextCell and the last text cell gets BetweenTextCells.
      val currentIsCode = currentInterval.type == NotebookCellLines.CellType.CODE
      val nextIsCode = nextInterval?.type == NotebookCellLines.CellType.CODE
      return when {
        currentIsCode && nextIsCode -> BetweenCodeCells
        currentIsCode -> CodeCellToTextCell
        nextIsCode -> TextCellToCodeCell
        else -> BetweenTextCells
      }
    }

    /**
     * The locale is fixed to English so that month names do not depend on the system default. The
     * pattern gives the day, the short month name, the literal "at" and a 24-hour time.
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM 'at' HH:mm:ss", Locale("en"))

    /**
     * This is shared by the inlay creation and the reuse check in Factory, so the two always
     * agree.
     */
    private const val isRelatedToPrecedingText: Boolean = true
  }

}
