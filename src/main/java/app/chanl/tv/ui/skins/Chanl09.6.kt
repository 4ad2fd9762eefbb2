package app.chanl.tv.ui.skins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.ui.day
import app.chanl.tv.ui.hmA

@Composable
private fun TimelineGrid(state: GuideSkinState, modifier: Modifier) {
    val nowMs = state.nowMs
    val windowStart = state.windowStart
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(RowGap)) {
        // Header: date + clock | time ruler — and the NOW marker on the ruler.
        Row(
            modifier = Modifier.fillMaxWidth().height(24.dp),
            horizontalArrangement = Arrangement.spacedBy(RowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.width(ColLeft).padding(start = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(day(nowMs), style = sans09(10.5.sp, C09.muted, false), maxLines = 1)
                LegacyDotClock(nowMs, 19.5.sp)
            }
            // This box takes all the width left after ColLeft and the gap, so the ruler fractions
            // apply to this box alone.
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                val ws = windowStart
                // 5_400_000 ms is 90 minutes. Ticks fall at 0, 1/3 and 2/3 of the width, so the
                // window end gets no label.
                val we = ws + 5_400_000L
                // time ticks every 30 minutes across the 90-minute window
                repeat(3) { i ->
                    BasicText(
                        hmA(ws + i * 1_800_000L),
                        modifier = Modifier.offset(x = maxWidth * (i / 3f), y = 5.dp),
                        style = sans09(11.sp, C09.muted),
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                // The NOW marker shows only while nowMs lies in [ws, we), so the end instant is
                // excluded. Its x is the elapsed share of the window times the ruler width,
                // shifted left 4.dp: 45 minutes in gives 2_700_000 / 5_400_000 = 0.5, half the
                // width minus 4.dp.
                if (nowMs in ws until we) {
                    BasicText(
                        "▾",
                        modifier = Modifier.offset(x = maxWidth * ((nowMs - ws) / 5_400_000f) - 4.dp, y = 5.dp),
                        style = sans09(11.sp, C09.liveOutline),
                    )
                }
            }
        }

        Column(Modifier.fillMaxSize().clipToBounds(), verticalArrangement = Arrangement.spacedBy(RowGap)) {
            // At most seven channels, starting at firstRow. A firstRow past the list end shows no
            // rows, and clipToBounds cuts rows that overflow the height.
            state.channels.drop(state.firstRow).take(7).forEach { ch ->
                TimelineRow(ch, nowMs, windowStart, state.cursorMs, ch.number == state.selected.number, state)
            }
        }
    }
}

private val ColLeft = 177.dp
private val RowGap = 4.5.dp
