/*
 * Builds the built-in sample library as three clips, three notes and three quick notes, returned
 * together in a StarterContent. Within each group, timestamps step back one second per item from
 * now, so sorting newest-first keeps the list order. Every clip and note carries the same starter
 * tag and guide category, while quick notes carry only text, times and a pin flag. Two HTML bodies
 * are each shared between a clip and a note, so editing one of those constants changes both items.
 */
package com.dorralin.moji.data

/**
 * Holds the three starter lists; in each list index 0 is the newest item and index 2 the oldest,
 * matching the timestamps set below.
 */
internal data class StarterContent(
    val clips: List<Clip>,
    val notes: List<Note>,
    val quickNotes: List<QuickNote>
)

/**
 * The default reads the wall clock once, and every timestamp derives from that single value, so
 * the items stay consistent with each other. Passing a fixed value makes the output deterministic:
 * with now = 10_000 the clips get savedAt 10_000, 9_000 and 8_000, and the notes and quick notes
 * get the same three values.
 */
internal fun createAndroidStarterContent(now: Long = System.currentTimeMillis()): StarterContent {
    /**
     * Author, source label and URL are shared by all three clips; notes and quick notes take none
     * of these.
     */
    val ownerName = "墨集"
    val source = "墨集帮助中心"
    val platformUrl = "https://notes-app.example/"

    // Ids are fixed strings, so repeated calls yield the same ids rather than new ones. The
    // leading arguments are positional, so their order, including the two nulls (cover and
    // favicon), must match Clip's constructor.
    val featureClip = Clip(
        "starter-android-clip-feature-map",
        platformUrl,
        "安卓端功能地图：底部导航与常用操作",
        ownerName,
        source,
        androidGuideBody,
        "从产品理念、适用人群、底部导航到 15 分钟上手步骤，完整了解墨集安卓端。",
        null,
        null,
        memo = "手机负责随时收集和快速处理，电脑负责深度整理和长期输出。",
        savedAt = now,
        tags = listOf(
            "新手入门",
            "安卓端",
            "功能地图",
        ),
        category = "使用指南",
    )

    /**
     * Saved one second before featureClip, so a newest-first sort by savedAt places it second; its
     * body is the same string that noteOperations uses.
     */
    val workflowClip = Clip(
        "starter-android-clip-workflow",
        platformUrl,
        "手机剪藏流程：从分享链接到批注",
        ownerName,
        source,
        androidWorkflowBody,
        "照着做一遍：分享链接、阅读高亮、写批注、归入集目、转成笔记。",
        null,
        null,
        memo = "这套流程适合通勤和碎片时间使用。",
        savedAt = now - 1_000L,
        tags = listOf("新手入门", "工作流", "安卓端"),
        category = "使用指南",
    )

    /**
     * Saved two seconds before featureClip, which makes it the oldest clip; androidSyncBody is
     * referenced nowhere else in this file, so changing it affects only this clip.
     */
    val syncClip = Clip(
        "starter-android-clip-sync",
        platformUrl,
        "安卓端同步与备份：WebDAV 使用说明",
        ownerName,
        source,
        androidSyncBody,
        "了解 WebDAV 同步范围、配置步骤、备份和冲突处理。",
        null,
        null,
        memo = "同步不等于备份，重要资料要单独导出。",
        savedAt = now - 2_000L,
        tags = listOf("新手入门", "WebDAV", "备份"),
        category = "使用指南",
    )

    /**
     * Unlike the clips, notes are built with named arguments, so their order doesn't matter here.
     * createdAt and updatedAt are both set to now, and the body is the same androidGuideBody
     * string that featureClip uses.
     */
    val noteGuide = Note(
        id = "starter-android-note-guide",
        title = "墨集安卓端新手文章：产品理念与完整上手指南",
        body = androidGuideBody,
        tags = listOf("新手入门", "安卓端", "完整指南"),
        category = "使用指南",
        createdAt = now,
        updatedAt = now,
    )

    /**
     * Sits one second behind noteGuide on both timestamps and reuses androidWorkflowBody, the body
     * of workflowClip.
     */
    val noteOperations = Note(
        id = "starter-android-note-workflow",
        title = "安卓端常用操作步骤速查",
        body = androidWorkflowBody,
        tags = listOf("新手入门", "操作步骤"),
        category = "使用指南",
        createdAt = now - 1_000L,
        updatedAt = now - 1_000L,
    )

    /**
     * This is the only starter body written inline rather than as a shared constant. The raw
     * string is not trimmed, so it begins with a newline and keeps its indentation; HTML rendering
     * treats that whitespace as insignificant.
     */
    val noteOrganizing = Note(
        id = "starter-android-note-organizing",
        title = "移动端整理方法：集目、标签与小记",
        body = """
<h2>手机上怎么整理</h2>
<ul>
  <li><strong>集目</strong>：长期主题，例如项目、课程、产品研究。</li>
  <li><strong>标签</strong>：处理状态，例如待读、已整理、可引用。</li>
  <li><strong>小记</strong>：还没成形的想法，先记录，之后再转为笔记。</li>
</ul>
<h2>推荐流程</h2>
<ol>
  <li>分享文章后先阅读和高亮，不急着分类。</li>
  <li>读完再选择一个集目，并添加一到两个状态标签。</li>
  <li>需要长期输出的内容，回到电脑端整理成笔记。</li>
  <li>每周清理“待读”标签和回收站。</li>
</ol>
<blockquote>移动端的目标是降低记录门槛，不是完成全部整理工作。</blockquote>
""",
        tags = listOf("新手入门", "整理方法"),
        category = "使用指南",
        createdAt = now - 2_000L,
        updatedAt = now - 2_000L,
    )

    /**
     * Quick notes store plain text with \n line breaks and bullet characters instead of HTML. All
     * three start unpinned and use the same now, now - 1_000, now - 2_000 spacing as the clips and
     * notes.
     */
    val quickNotes = listOf(
        QuickNote(
            id = "starter-android-quick-start",
            content = "安卓端三步上手清单\n1. 分享一篇文章到墨集，或者粘贴网页链接。\n2. 阅读时做一条高亮、写一条批注，并加入“新手入门”集目。\n3. 新建一条小记，记下下一步行动，再在“我的”里查看 WebDAV 设置。",
            createdAt = now,
            updatedAt = now,
            pinned = false,
        ),
        QuickNote(
            id = "starter-android-quick-scenes",
            content = "手机端最适合记什么\n• 浏览器里来不及读完的文章\n• 公众号里的方法和案例\n• 通勤时的灵感和待办\n• 读书时的一句话心得\n• 会议或课程中的临时笔记\n• 需要回到电脑继续整理的项目资料",
            createdAt = now - 1_000L,
            updatedAt = now - 1_000L,
            pinned = false,
        ),
        QuickNote(
            id = "starter-android-quick-entrances",
            content = "安卓端常用入口速查\n剪藏：底部第一个入口。\n笔记：底部第二个入口。\n集目：底部第三个入口。\n小记：底部第四个入口。\n我的：底部第五个入口。\nWebDAV：我的 → WebDAV 同步。\n外观：我的 → 外观设置。\n导入：我的 → 导入文章。\n帮助：我的 → 帮助反馈。",
            createdAt = now - 2_000L,
            updatedAt = now - 2_000L,
            pinned = false,
        ),
    )

    /**
     * Each list keeps declaration order, which is also newest-first by timestamp; clips and notes
     * are listed explicitly, while quickNotes was already built as a list.
     */
    return StarterContent(
        clips = listOf(featureClip, workflowClip, syncClip),
        notes = listOf(noteGuide, noteOperations, noteOrganizing),
        quickNotes = quickNotes,
    )
}

/**
 * A long HTML fragment with no html or body wrapper, referenced by featureClip and noteGuide. As a
 * private top-level val it is built once, when the file's class initializes, not on each call, so
 * repeated calls share the same string.
 */
private val androidGuideBody = """
<h2>目录</h2>
<ol>
  <li>产品理念：为什么做墨集</li>
  <li>功能定位与适用人群</li>
  <li>安卓端界面总览</li>
  <li>全部功能图标、位置与作用</li>
  <li>第一次使用：15 分钟上手步骤</li>
  <li>剪藏、笔记与小记如何配合</li>
  <li>同步、备份与导入导出</li>
  <li>移动端整理建议</li>
</ol>

<h2>一、产品理念：为什么做墨集</h2>
<p>墨集不是只把网页存下来的收藏夹。它希望把外部信息变成自己的知识结构：<strong>先收藏，再理解，最后写进自己的知识结构。</strong></p>
<blockquote>剪藏保存外部信息，笔记形成自己的表达，小记捕捉还没成形的想法。</blockquote>
<p>安卓端坚持本地优先。剪藏、笔记、小记、批注、图片和搜索索引默认保存在手机本机；只有你主动配置 WebDAV 后，才会跨设备同步。</p>

<h2>二、功能定位与适用人群</h2>
<table>
  <tr><th>定位</th><td>手机上的阅读剪藏、快速记录与跨设备知识库</td></tr>
  <tr><th>适合谁</th><td>通勤阅读、学生、研究者、产品与运营、开发者、内容创作者</td></tr>
  <tr><th>使用场景</th><td>浏览器分享到墨集、碎片时间阅读、做高亮批注、随手记小记、与电脑同步</td></tr>
  <tr><th>核心理念</th><td>本地保存、主动同步、先理解再整理、让内容再次被找到</td></tr>
</table>

<h2>三、安卓端界面总览</h2>
<h3>底部导航</h3>
<p>安卓端底部固定五个入口：剪藏、笔记、集目、小记、我的。点击即可切换主要区域，长按或进入批量模式后可以处理多条内容。</p>
<h3>顶部区域</h3>
<p>顶部显示当前栏目名称、数量搜索、筛选、排序、卡片/列表切换和新建入口。搜索会覆盖剪藏、笔记、标签和正文。</p>
<h3>正文与编辑区</h3>
<p>打开剪藏后可阅读正文、查看高亮与批注、记录心得；打开笔记后可编辑富文本、插入图片、表格、代码和剪藏素材。</p>

<h2>四、全部功能图标、位置与作用</h2>
<h3>底部导航图标</h3>
<ul>
  <li><strong>✂️ 剪藏</strong>：底部第一个入口。保存网页正文、来源和图片，支持高亮、批注与心得。</li>
  <li><strong>📝 笔记</strong>：底部第二个入口。写独立文章、项目总结、读书笔记和长期内容。</li>
  <li><strong>▦ 集目</strong>：底部第三个入口。按主题或项目分类，是内容的粗粒度容器。</li>
  <li><strong>📌 小记</strong>：底部第四个入口。快速记录一句话、待办和灵感，可转为笔记。</li>
  <li><strong>👤 我的</strong>：底部第五个入口。管理账户与设备、外观、WebDAV、导入文章、帮助、检查更新和关于。</li>
</ul>
<h3>顶部操作</h3>
<ul>
  <li><strong>🔍 搜索</strong>：搜索标题、正文、标签和集目。</li>
  <li><strong>⇅ 排序</strong>：最新、最早、标题、收藏或手动顺序。</li>
  <li><strong>⚙ 筛选</strong>：按剪藏/笔记、集目、标签和收藏筛选。</li>
  <li><strong>☑ 批量</strong>：进入多选，批量归集、打标签、删除或恢复。</li>
  <li><strong>＋ 新建</strong>：在对应栏目新建剪藏、笔记或小记。</li>
</ul>
<h3>剪藏阅读操作</h3>
<ul>
  <li><strong>🖍️ 高亮</strong>：选中正文句子后标记颜色。</li>
  <li><strong>💬 批注</strong>：对选中句子写下自己的解释。</li>
  <li><strong>📓 心得</strong>：记录文章级总结和下一步行动。</li>
  <li><strong>🔎 正文搜索</strong>：在当前文章中查找关键词。</li>
  <li><strong>🗑️ 删除</strong>：移入回收站，之后仍可恢复。</li>
</ul>
<h3>笔记编辑操作</h3>
<ul>
  <li><strong>🖼️ 插入图片</strong>：图片进入本地资源库，并随同步一起保存。</li>
  <li><strong>🔗 剪藏素材</strong>：把剪藏原文、高亮或批注插入笔记。</li>
  <li><strong>▦ 表格与代码</strong>：整理对比信息、代码和结构化内容。</li>
  <li><strong>🎨 格式与排版</strong>：标题、粗体、颜色、清单、对齐和段落样式。</li>
  <li><strong>⬇️ 导出</strong>：导出 Markdown、HTML、DOCX 或 EPUB。</li>
</ul>
<h3>“我的”与设置</h3>
<ul>
  <li><strong>账户管理</strong>：登录、查看设备、停用或恢复设备。</li>
  <li><strong>外观设置</strong>：主题配色、显示模式、列表密度、正文字体、字号、行距、段间距和阅读宽度。</li>
  <li><strong>WebDAV 同步</strong>：配置服务器、测试连接、开启自动同步和立即同步。</li>
  <li><strong>导入文章</strong>：从 Markdown、HTML、CSV、ZIP 或其他应用迁入内容。</li>
  <li><strong>帮助反馈</strong>：快速入门、用户协议、隐私政策、功能说明和诊断日志。</li>
  <li><strong>检查更新</strong>：检查安卓端新版本并下载安装包。</li>
</ul>

<h2>五、第一次使用：15 分钟上手步骤</h2>
<ol>
  <li><strong>第 1 分钟：认识底部导航。</strong>依次点击剪藏、笔记、集目、小记和我的入口，观察每个页面的内容变化。</li>
  <li><strong>第 3 分钟：从浏览器分享一篇文章。</strong>在浏览器分享菜单中选择墨集，或复制链接后打开墨集粘贴剪藏。</li>
  <li><strong>第 6 分钟：阅读并标记。</strong>选中重要句子添加高亮，再写一条批注；最后在心得区写整篇总结。</li>
  <li><strong>第 9 分钟：归入集目和标签。</strong>把内容放入“新手入门”集目，再添加“待读”或“方法”标签。</li>
  <li><strong>第 12 分钟：写一条小记。</strong>记下今天最想继续做的一件事，并把它置顶。</li>
  <li><strong>第 14 分钟：写一篇笔记。</strong>用自己的话总结三点，再插入刚才剪藏中的高亮或批注。</li>
  <li><strong>第 15 分钟：检查设置。</strong>进入“我的”确认外观、WebDAV、导入、帮助与更新入口。</li>
</ol>

<h2>六、剪藏、笔记与小记如何配合</h2>
<h3>剪藏：保存外部信息</h3>
<p>适合浏览器文章、公众号、报告、公告和教程。先保存，再在手机上利用碎片时间阅读和标记。</p>
<h3>笔记：形成自己的表达</h3>
<p>适合总结、方案、长文和项目文档。把剪藏中的高亮或批注插入笔记，让引用和自己的想法出现在同一处。</p>
<h3>小记：记录瞬间</h3>
<p>适合待办、灵感、片段和临时想法。内容成熟后，可以把小记转成笔记，或插入到已有笔记中。</p>
<blockquote>移动端工作流：分享剪藏 → 阅读高亮 → 写心得 → 归入集目 → 电脑端深度整理。</blockquote>

<h2>七、同步、备份与导入导出</h2>
<ol>
  <li>进入“我的”→ WebDAV 同步，填写服务器地址、用户名和应用密码。</li>
  <li>先测试连接，再开启后台自动同步；首次同步建议使用稳定网络。</li>
  <li>手机端修改后会自动安排上传；重新打开墨集、回到前台或网络恢复时会检查远端变化。</li>
  <li>同步不等于备份。重要资料建议在设置中导出整库，并保留独立副本。</li>
  <li>从其他应用迁移时，先使用“导入文章”，选择来源格式并预览，再确认导入。</li>
</ol>

<h2>八、移动端整理建议</h2>
<ul>
  <li>集目保持少量稳定，标签用于待读、已整理、可引用等状态。</li>
  <li>碎片时间只做阅读、高亮和一句话心得，复杂整理留给电脑端。</li>
  <li>每周清理一次“待读”标签和回收站。</li>
  <li>重要内容至少写一条自己的批注，避免只收藏不消化。</li>
  <li>需要长文输出时，优先使用笔记而不是继续堆剪藏。</li>
</ul>
<p><strong>记住这三句话：</strong>剪藏保存外部信息，笔记形成自己的结构，小记抓住还没成形的想法。</p>
"""

/**
 * Shared by workflowClip and noteOperations. Its closing blockquote repeats featureClip's memo
 * text as a separate literal, so changing one leaves the other unchanged.
 */
private val androidWorkflowBody = """
<h2>安卓端标准工作流</h2>
<p>照这套流程做一遍，就能理解手机上如何使用墨集。</p>
<h3>步骤 1：分享或粘贴链接</h3>
<ol><li>在浏览器或公众号中分享链接到墨集。</li><li>也可以复制链接后打开墨集，在剪藏入口粘贴。</li><li>等待正文、标题和来源提取完成。</li></ol>
<h3>步骤 2：阅读并标记</h3>
<ol><li>打开剪藏正文。</li><li>选中句子添加高亮。</li><li>为重要句子写批注，再在心得区写整篇总结。</li></ol>
<h3>步骤 3：归入集目和标签</h3>
<ol><li>进入内容操作菜单。</li><li>选择集目，例如“新手入门”。</li><li>添加标签，例如“待读”“工作”“方法”。</li></ol>
<h3>步骤 4：转成自己的内容</h3>
<ol><li>新建笔记或打开已有笔记。</li><li>使用“插入剪藏素材”插入高亮或批注。</li><li>用自己的话补充总结和下一步行动。</li></ol>
<h3>步骤 5：小记与同步</h3>
<ol><li>把临时想法记录为小记并置顶。</li><li>在“我的”中配置 WebDAV。</li><li>需要时导出整库作为离线备份。</li></ol>
<blockquote>手机负责随时收集和快速处理，电脑负责深度整理和长期输出。</blockquote>
"""

private val androidSyncBody = """
<h2>安卓端 WebDAV 同步说明</h2>
<p>墨集默认把内容保存在手机本地。配置 WebDAV 后，手机与电脑之间可以同步剪藏、笔记、小记、批注、标签和图片。</p>
<h2>同步范围</h2>
<ul>
  <li>剪藏标题、链接、正文、来源、心得和图片引用</li>
  <li>笔记正文、集目、标签和收藏状态</li>
  <li>小记内容与置顶状态</li>
  <li>高亮、批注颜色与位置</li>
  <li>图片资源与增量变化记录</li>
</ul>
<h2>配置步骤</h2>
<ol>
  <li>打开“我的”→ WebDAV 同步。</li>
  <li>填写服务器地址、用户名和应用密码。</li>
  <li>先测试连接，再立即同步。</li>
  <li>确认无冲突后开启后台自动同步。</li>
  <li>在电脑端使用相同配置，等待首次同步完成。</li>
</ol>
<h2>同步与备份的区别</h2>
<p>WebDAV 用于多设备协同，导出整库才是独立备份。建议定期导出，并在恢复数据库前先备份当前手机上的数据。</p>
<h2>冲突处理建议</h2>
<p>两台设备同时修改同一内容时，墨集会保留冲突信息，避免静默覆盖。先处理冲突副本，再继续同步。</p>
"""
