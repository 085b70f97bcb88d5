/*
 * Drives the child's first-run onboarding: a set of story pages tailored to the child's age group,
 * a closing permissions card, a coach card for the first task, and a card to replay the tutorial.
 * The age group string is mapped to an audience, and that audience picks the page wording and some
 * button labels. The full-screen flow keeps a page index that moves through the story pages to the
 * permissions page and then calls onComplete. Permission states are read again whenever the page
 * changes or the caller bumps refreshVersion. The coach card is pure display: the caller must move
 * its step forward with the two step-transition functions and supply the current task state.
 */
package ru.fentaro.kids.agent

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.integration.NotificationPermissionManager
import ru.fentaro.kids.agent.integration.childFeltTypography
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

internal const val CHILD_ONBOARDING_PREFERENCES = "vremyadel-child-onboarding"

internal const val CHILD_ONBOARDING_VERSION = 2

/**
 * One palette is shared by every card here. The story card compares a page accent against
 * OnboardingSun with value equality, so a page that uses this exact color gets its symbol drawn in
 * OnboardingInk.
 */
private val OnboardingInk = Color(0xFF14213D)

private val OnboardingPaper = Color(0xFFFFFDF8)

private val OnboardingMint = Color(0xFF3DD6B5)

private val OnboardingSun = Color(0xFFFFC857)

private val OnboardingCoral = Color(0xFFFF7A70)

private val OnboardingViolet = Color(0xFF7567D8)

/**
 * These are the default story pages for the STANDARD audience. The other audiences copy them by
 * index 0 to 3, so reordering or removing an entry changes which id, symbol and accent those
 * variants inherit. The literal symbol "12" is matched in the story card to pick a smaller font
 * size.
 */
internal val childOnboardingPages = listOf(
    ChildOnboardingPage(
        id = "welcome",
        symbol = "✦",
        eyebrow = "ПРИВЕТ!",
        title = "Здесь твой день\nстановится понятнее",
        body = "ВремяДел покажет дела, события и время для любимых приложений — всё в одном месте.",
        accent = OnboardingMint,
    ),
    ChildOnboardingPage(
        id = "tasks-and-stars",
        symbol = "★",
        eyebrow = "ДЕЛА И ЗВЁЗДЫ",
        title = "Сделал дело —\nполучил звёзды",
        body = "Выполни дело, отправь его взрослому на проверку и получи награду после подтверждения.",
        accent = OnboardingSun,
    ),
    ChildOnboardingPage(
        id = "spend-stars",
        symbol = "∞",
        eyebrow = "ТВОЙ ВЫБОР",
        title = "Звёзды можно\nобменять на время",
        body = "Выбирай приложение и покупай время. Если нужна помощь, отправь взрослым просьбу прямо из приложения.",
        accent = OnboardingViolet,
    ),
    ChildOnboardingPage(
        id = "day-and-reminders",
        symbol = "12",
        eyebrow = "СЕГОДНЯ",
        title = "События помогут\nничего не забыть",
        body = "Тренировки, школа и семейные планы будут рядом. Перед важным событием ВремяДел напомнит о нём.",
        accent = OnboardingCoral,
    ),
)

/**
 * Matching is exact and case-sensitive on the listed strings. Null and any other string fall to
 * STANDARD, so a group string that isn't listed here silently gets the default wording.
 */
internal fun childOnboardingAudience(ageGroup: String?): ChildOnboardingAudience =
     when (ageGroup) {
        "UNDER_7", "AGE_7_9" -> ChildOnboardingAudience.YOUNGER
        "AGE_13_15", "AGE_16_17" -> ChildOnboardingAudience.TEEN
        else -> ChildOnboardingAudience.STANDARD
    }

/**
 * Each non-standard list is built with copy() from childOnboardingPages by index, keeping id,
 * symbol and accent and overriding only text. Every audience therefore gets four pages in the same
 * order. That size becomes permissionPage in ChildOnboardingScreen, so the step count never
 * changes with age group.
 */
internal fun childOnboardingPagesForAgeGroup(ageGroup: String?): List<ChildOnboardingPage> {
    val audience = childOnboardingAudience(ageGroup)
    return when (audience) {
        ChildOnboardingAudience.STANDARD -> childOnboardingPages
        // The YOUNGER variants override only title and body, so each page keeps its default
        // eyebrow.
        ChildOnboardingAudience.YOUNGER -> listOf(
            childOnboardingPages[0].copy(
                title = "Здесь легко понять,\nчто делать сегодня",
                body = "ВремяДел покажет твои дела, важные события и время для любимых приложений.",
            ),
            childOnboardingPages[1].copy(
                title = "Сделай дело —\nполучи звёзды",
                body = "Начни дело, выполни его и отправь взрослому. После проверки ты получишь звёзды.",
            ),
            childOnboardingPages[2].copy(
                title = "Звёзды превращаются\nво время для игр",
                body = "Выбирай приложение и покупай время. Если нужна помощь, можно позвать взрослых одной кнопкой.",
            ),
            childOnboardingPages[3].copy(
                title = "Важные планы\nвсегда рядом",
                body = "Школа, кружки и семейные планы будут на экране, а ВремяДел напомнит о них.",
            ),
        )
        // The TEEN variants also replace the eyebrow on pages 0, 1 and 3. Page 2 keeps its default
        // eyebrow and only gets new title and body text.
        ChildOnboardingAudience.TEEN -> listOf(
            childOnboardingPages[0].copy(
                eyebrow = "ВСЁ В ОДНОМ МЕСТЕ",
                title = "Планы, дела и время\nпод твоим контролем",
                body = "ВремяДел собирает расписание, личные дела и доступное время приложений без лишнего шума.",
            ),
            childOnboardingPages[1].copy(
                eyebrow = "ДЕЛА И НАГРАДЫ",
                title = "Выполняй дела\nбез лишних напоминаний",
                body = "Отмечай результат и отправляй его на проверку. После подтверждения звёзды начислятся автоматически.",
            ),
            childOnboardingPages[2].copy(
                title = "Решай сам, куда\nпотратить звёзды",
                body = "Обменивай их на время нужного приложения. Если требуется исключение, отправь взрослым запрос.",
            ),
            childOnboardingPages[3].copy(
                eyebrow = "РАСПИСАНИЕ",
                title = "Важные события\nвсегда под рукой",
                body = "Расписание и напоминания помогут вовремя переключаться между школой, тренировками и своими планами.",
            ),
        )
    }
}

/**
 * Storage key for the completed flag, prefixed per child so several children on one device keep
 * separate flags. For example, child "a1" gives "completed-a1".
 */
internal fun childOnboardingKey(childId: String) = "completed-$childId"

/**
 * The "intro-" prefix keeps this key from colliding with the completed key for the same child. For
 * example, child "a1" gives "intro-a1".
 */
internal fun childOnboardingIntroKey(childId: String) = "intro-$childId"

/**
 * Chooses the coach step after the task list is opened. If a task is already in progress, the
 * start step is skipped and the coach goes straight to SUBMIT_TASK. Otherwise it goes to
 * START_TASK, even when nothing is available yet.
 */
internal fun childOnboardingStepAfterOpeningTasks(state: ChildOnboardingTaskState) =
    if (state.inProgressTaskTitle != null) {
        ChildInteractiveOnboardingStep.SUBMIT_TASK
    } else {
        ChildInteractiveOnboardingStep.START_TASK
    }

/**
 * The step advances only when the action matches the current step: START moves START_TASK to
 * SUBMIT_TASK, and SUBMIT moves SUBMIT_TASK to FINISHED. Any other pair returns current unchanged.
 * For example, current SUBMIT_TASK with action "START" stays SUBMIT_TASK, so repeated or
 * out-of-order events cannot skip or rewind a step. Action strings are compared exactly.
 */
internal fun childOnboardingStepAfterTaskAction(
    current: ChildInteractiveOnboardingStep,
    action: String,
): ChildInteractiveOnboardingStep = when {
    action == "START" && current == ChildInteractiveOnboardingStep.START_TASK -> {
        ChildInteractiveOnboardingStep.SUBMIT_TASK
    }
    action == "SUBMIT" && current == ChildInteractiveOnboardingStep.SUBMIT_TASK -> {
        ChildInteractiveOnboardingStep.FINISHED
    }
    else -> current
}

/**
 * Builds a (title, body, actionTitle) triple from the step and task state. A null actionTitle
 * hides the button, so OPEN_TASKS, START_TASK with a task to start, and SUBMIT_TASK can only move
 * forward through the child's real actions. The no-task, pending-approval and FINISHED states show
 * a button that calls onFinish instead.
 */
@Composable
internal fun ChildInteractiveOnboardingCoach(
    step: ChildInteractiveOnboardingStep,
    taskState: ChildOnboardingTaskState,
    ageGroup: String? = null,
    onSkip: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isTeen = childOnboardingAudience(ageGroup) == ChildOnboardingAudience.TEEN
    val content = when (step) {
        ChildInteractiveOnboardingStep.OPEN_TASKS -> Triple(
            "Найдём первое дело",
            "Нажми «Дела» внизу экрана.",
            null,
        )
        // The order of these checks matters. Loading is tested first, so a title left over from
        // earlier is not shown while data loads; for example, loading=true with availableTaskTitle
        // set still shows the loading text. A startable task also wins over a pending approval.
        ChildInteractiveOnboardingStep.START_TASK -> when {
            taskState.loading -> Triple("Загружаем дела", "Подожди немного — скоро здесь появится первое дело.", null)
            taskState.availableTaskTitle != null -> Triple(
                "Начни первое дело",
                "Найди «${taskState.availableTaskTitle}» и нажми «Начать».",
                null,
            )
            // When nothing can be started, START_TASK would never move forward, so these cases
            // offer a button that lets the child leave through onFinish.
            taskState.hasPendingApproval -> Triple(
                "Дело уже отправлено",
                "Взрослый проверит его, а после подтверждения придут звёзды.",
                "Понятно",
            )
            else -> Triple(
                "Пока дел нет",
                "Взрослый сможет добавить первое дело, и оно появится здесь.",
                "Понятно",
            )
        }
        // If no in-progress title is known, the body falls back to a generic instruction without a
        // quoted task name.
        ChildInteractiveOnboardingStep.SUBMIT_TASK -> Triple(
            "Готово? Отправь взрослому",
            taskState.inProgressTaskTitle
                ?.let { "У дела «$it» нажми «На проверку»." }
                ?: "У начатого дела нажми «На проверку».",
            null,
        )
        ChildInteractiveOnboardingStep.FINISHED -> Triple(
            "Отлично! Всё получилось",
            "Теперь взрослый проверит дело. После подтверждения звёзды появятся здесь автоматически.",
            "На главный экран",
        )
    }
    // Destructures the triple. actionTitle is null exactly in the cases above that must wait for a
    // real task action.
    val (title, body, actionTitle) = content

    // fillMaxWidth followed by widthIn(max = 560.dp) stretches the card on phones but caps its
    // width on wide screens.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 560.dp),
        shape = RoundedCornerShape(24.dp),
        color = OnboardingPaper,
        shadowElevation = 12.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The small header label and the skip label change wording for the TEEN audience
                // only.
                Text(
                    text = if (isTeen) "БЫСТРОЕ ЗНАКОМСТВО" else "ПЕРВЫЙ ШАГ",
                    color = OnboardingMint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                )
                // Skip is hidden on FINISHED, so on that step the card can only be closed through
                // the finish button.
                if (step != ChildInteractiveOnboardingStep.FINISHED) {
                    TextButton(onClick = onSkip) {
                        Text(
                            text = if (isTeen) "Не сейчас" else "Позже",
                            color = OnboardingInk.copy(alpha = 0.6f),
                        )
                    }
                }
            }
            Text(
                text = title,
                color = OnboardingInk,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = body,
                color = OnboardingInk.copy(alpha = 0.68f),
                lineHeight = 19.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button always calls onFinish. Its label is the only thing that differs between
            // the pending, no-task and finished states.
            if (actionTitle != null) {
                Button(
                    onClick = onFinish,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = OnboardingSun,
                        contentColor = OnboardingInk,
                    ),
                ) { Text(actionTitle, fontWeight = FontWeight.Black) }
            }
        }
    }
}

/**
 * This card only reports the tap through onReplay. Resetting any stored flags and restarting the
 * flow are left to the caller.
 */
@Composable
internal fun ChildOnboardingReplayCard(
    onReplay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = OnboardingPaper,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text(
                text = "Как работает ВремяДел",
                color = OnboardingInk,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = "Можно ещё раз посмотреть подсказки и пройти первое дело вместе с приложением.",
                color = OnboardingInk.copy(alpha = 0.68f),
                lineHeight = 19.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(
                onClick = onReplay,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OnboardingSun,
                    contentColor = OnboardingInk,
                ),
            ) { Text("Начать обучение", fontWeight = FontWeight.Black) }
        }
    }
}

/**
 * pageIndex runs from 0 through permissionPage. The primary button raises it until the permissions
 * page is reached, then calls onComplete whether or not any access has been granted. Back, from
 * the button or the system, lowers it by one down to 0.
 */
@Composable
internal fun ChildOnboardingScreen(
    childName: String?,
    ageGroup: String? = null,
    refreshVersion: Int,
    onComplete: () -> Unit,
) {
    // The managers are created from the application context and remembered against it. That
    // context stays the same across activity recreation, so the managers are not rebuilt on
    // rotation.
    val context = LocalContext.current.applicationContext
    val usageAccessManager = remember(context) { UsageAccessManager(context) }
    val accessibilityManager = remember(context) { AccessibilitySettingsManager(context) }
    val notificationPermissionManager = remember(context) { NotificationPermissionManager(context) }
    // Pages and audience are recomputed only when ageGroup changes. pageIndex is not keyed on
    // ageGroup, but every audience has the same page count, so the index stays in range.
    val pages = remember(ageGroup) { childOnboardingPagesForAgeGroup(ageGroup) }
    val audience = remember(ageGroup) { childOnboardingAudience(ageGroup) }
    var pageIndex by remember { mutableStateOf(0) }
    // Initial grant values are read during the first composition, so the first frame shows the
    // real state before the effect below runs.
    var usageGranted by remember { mutableStateOf(usageAccessManager.isGranted()) }
    var accessibilityGranted by remember { mutableStateOf(accessibilityManager.isGranted()) }
    var notificationsGranted by remember { mutableStateOf(notificationPermissionManager.isGranted()) }
    // The permissions card comes right after the story pages.
    val permissionPage = pages.size
    // The story pages plus one permissions step. With four pages, permissionPage is 4 and
    // totalSteps is 5, so the progress bar has five segments.
    val totalSteps = permissionPage + 1
    // The result callback records that the request was made and ORs the returned flag with a fresh
    // isGranted() check. A false result still shows granted if the manager reports it.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationPermissionManager.markRequestedFromNotice()
        notificationsGranted = granted || notificationPermissionManager.isGranted()
    }

    // Grants can be changed outside this composition, on a settings screen. Without this effect
    // the rows would keep stale values. Keying on refreshVersion lets the caller force a fresh
    // read, and keying on pageIndex refreshes the values on every page change.
    LaunchedEffect(refreshVersion, pageIndex) {
        usageGranted = usageAccessManager.isGranted()
        accessibilityGranted = accessibilityManager.isGranted()
        notificationsGranted = notificationPermissionManager.isGranted()
    }
    // Disabled on page 0, so system back there falls through to whatever handler sits below this
    // screen instead of being swallowed.
    BackHandler(enabled = pageIndex > 0) { pageIndex-- }

    MaterialTheme(typography = childFeltTypography) {
        Surface(modifier = Modifier.fillMaxSize(), color = OnboardingInk) {
            // A null, empty or whitespace-only name yields the greeting without a name. Otherwise
            // the trimmed name is used, for example "  Ann " becomes "Ann".
            val name = childName?.trim()?.takeIf { it.isNotEmpty() }
            val greeting = if (name != null) "$name, давай знакомиться" else "Давай знакомиться"
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The progress bar receives the raw pageIndex, so the last segment fills only on
                // the permissions page.
                ChildOnboardingProgress(current = pageIndex, count = totalSteps)
                Text(
                    text = greeting,
                    color = Color.White.copy(alpha = 0.72f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Crossfade is keyed on pageIndex, and weight(1f) gives the card all the height
                // left between the header and the button row.
                Crossfade(
                    targetState = pageIndex,
                    modifier = Modifier.weight(1f),
                    animationSpec = tween(220),
                    label = "child-onboarding-page",
                ) { page ->
                    if (page < permissionPage) {
                        // page is below permissionPage, which equals pages.size, so this index is
                        // always within the list.
                        ChildOnboardingStoryCard(pages[page])
                    } else {
                        // Tapping a row opens settings or the permission prompt. The new grant
                        // state is picked up by the effect above, or by the launcher callback for
                        // notifications.
                        ChildOnboardingPermissionsCard(
                            audience = audience,
                            usageGranted = usageGranted,
                            accessibilityGranted = accessibilityGranted,
                            notificationsGranted = notificationsGranted,
                            onOpenUsage = { usageAccessManager.openSettings() },
                            onOpenAccessibility = { accessibilityManager.openSettings() },
                            onEnableNotifications = {
                                if (notificationPermissionManager.shouldRequestPermission()) {
                                    // shouldRequestPermission decides between the runtime prompt
                                    // and the manager's settings page, so a denied prompt can
                                    // still lead somewhere.
                                    notificationPermissionLauncher.launch(
                                        Manifest.permission.POST_NOTIFICATIONS,
                                    )
                                } else {
                                    notificationPermissionManager.openSettings()
                                }
                            },
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // On page 0 a spacer about the size of the back button takes its place, so the
                    // main button keeps roughly the same width on every page.
                    if (pageIndex > 0) {
                        TextButton(onClick = { pageIndex-- }) {
                            Text("Назад", color = Color.White.copy(alpha = 0.72f))
                        }
                    } else {
                        Spacer(Modifier.size(width = 64.dp, height = 48.dp))
                    }
                    // On the permissions page this calls onComplete with no check on the grants.
                    // The flow can always be finished and access set up later.
                    Button(
                        onClick = {
                            if (pageIndex < permissionPage) {
                                pageIndex++
                            } else {
                                onComplete()
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(54.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (pageIndex == permissionPage) {
                                OnboardingMint
                            } else {
                                OnboardingSun
                            },
                            contentColor = OnboardingInk,
                        ),
                    ) {
                        // The label shows the finished wording only when all three accesses are
                        // granted, and the later-setup wording otherwise. Both lead to the same
                        // onComplete call.
                        val actionTitle = when (pageIndex) {
                            permissionPage -> if (
                                usageGranted &&
                                accessibilityGranted &&
                                notificationsGranted
                            ) "Всё готово" else "Настроим позже"
                            else -> "Дальше"
                        }
                        Text(actionTitle, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}

/**
 * Draws count equal segments and fills every index up to and including current. For example,
 * current 2 with count 5 fills three segments and leaves two dim.
 */
@Composable
private fun ChildOnboardingProgress(current: Int, count: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(count) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(
                        if (index <= current) OnboardingMint else Color.White.copy(alpha = 0.2f),
                    ),
            )
        }
    }
}

/**
 * Draws one story page centered in the card. The symbol takes its page accent color, except on the
 * sun accent, where it uses ink. The two-character "12" symbol is sized at 42 sp instead of the 58
 * sp used for single glyphs.
 */
@Composable
private fun ChildOnboardingStoryCard(page: ChildOnboardingPage) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(30.dp),
        color = OnboardingPaper,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(126.dp)
                    .clip(CircleShape)
                    .background(page.accent.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = page.symbol,
                    color = if (page.accent == OnboardingSun) OnboardingInk else page.accent,
                    fontSize = if (page.symbol == "12") 42.sp else 58.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            Spacer(Modifier.height(28.dp))
            Text(
                text = page.eyebrow,
                color = page.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.1.sp,
            )
            Spacer(Modifier.height(9.dp))
            Text(
                text = page.title,
                color = OnboardingInk,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = page.body,
                color = OnboardingInk.copy(alpha = 0.72f),
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * This card is stateless. Grant flags and tap callbacks all come from ChildOnboardingScreen, and
 * only the header label depends on the audience.
 */
@Composable
private fun ChildOnboardingPermissionsCard(
    audience: ChildOnboardingAudience,
    usageGranted: Boolean,
    accessibilityGranted: Boolean,
    notificationsGranted: Boolean,
    onOpenUsage: () -> Unit,
    onOpenAccessibility: () -> Unit,
    onEnableNotifications: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(30.dp),
        color = OnboardingPaper,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = if (audience == ChildOnboardingAudience.TEEN) {
                    "НАСТРОИМ ТЕЛЕФОН"
                } else {
                    "ПОЗОВИ ВЗРОСЛОГО"
                },
                color = OnboardingCoral,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "Подготовим телефон",
                color = OnboardingInk,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                text = "Эти доступы нужны только для подсчёта времени, мягкой паузы и важных напоминаний.",
                color = OnboardingInk.copy(alpha = 0.7f),
                lineHeight = 20.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(2.dp))
            ChildPermissionRow(
                symbol = "◷",
                title = "Время приложений",
                description = "Показывает, сколько времени использовано",
                granted = usageGranted,
                onClick = onOpenUsage,
            )
            ChildPermissionRow(
                symbol = "◇",
                title = "Мягкая пауза",
                description = "Помогает остановить приложение при лимите",
                granted = accessibilityGranted,
                onClick = onOpenAccessibility,
            )
            ChildPermissionRow(
                symbol = "●",
                title = "Уведомления",
                description = "Напоминает о делах, событиях и наградах",
                granted = notificationsGranted,
                onClick = onEnableNotifications,
            )
            // The weighted spacer takes up the free height, pushing the closing note to the bottom
            // of the card.
            Spacer(Modifier.weight(1f))
            Text(
                text = "ВремяДел не читает переписку, содержимое экрана, историю браузера, фото и геолокацию.",
                modifier = Modifier.fillMaxWidth(),
                color = OnboardingInk.copy(alpha = 0.58f),
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Every part of the row changes with granted: background, badge symbol replaced by a check mark,
 * trailing label and its color. The row is clickable only while not granted, so a granted row
 * cannot reopen settings.
 */
@Composable
private fun ChildPermissionRow(
    symbol: String,
    title: String,
    description: String,
    granted: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(if (granted) Color(0xFFE5F5EF) else Color(0xFFF4F1E9))
            .clickable(enabled = !granted, onClick = onClick)
            .padding(13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (granted) OnboardingMint else Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (granted) "✓" else symbol,
                color = OnboardingInk,
                fontWeight = FontWeight.Black,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = OnboardingInk, fontWeight = FontWeight.Black)
            Text(
                text = description,
                color = OnboardingInk.copy(alpha = 0.62f),
                lineHeight = 16.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = if (granted) "Готово" else "Открыть",
            color = if (granted) Color(0xFF24765E) else OnboardingViolet,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
