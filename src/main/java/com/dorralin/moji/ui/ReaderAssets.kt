/*
 * Holds the styles and scripts for a reader page as compile-time string constants, some wrapped in
 * a script element and some as bare CSS rules. The scripts talk to the host only through optional
 * objects on window (MojiImage, MojiAnnotation), through a custom-scheme navigation, and through
 * window.Moji* functions that the host can call back. The selection script and the note CSS share
 * class names: the annotation-* colour classes, moji-annotation-noteonly and moji-annotation-badge
 * that the script sets must match the selectors in NOTE_SEMANTIC_CSS. Dark styling comes twice,
 * from the system colour-scheme media query and from an html.moji-dark class.
 */
package com.dorralin.moji.ui

/**
 * Binds one capture-phase click listener; the window flag makes a second injection a no-op. Taps
 * that end a non-empty text selection are ignored, so selecting text over an image does not open
 * it. Every image in the nearest .article-body (else body) that has a source is listed, and the
 * tapped image's index is counted among kept items only: images A (no src), B, C with C tapped
 * give items [B, C] and selected 1. The gallery callback wins over the single-image one, and
 * natural sizes are 0 until an image has loaded.
 */
const val CLIP_IMAGE_SCRIPT = """
<script>
(function(){
  if (window.__mojiImageOpenBound) return;
  window.__mojiImageOpenBound = true;
  document.addEventListener('click', function(event){
    var target = event.target;
    if (!target || !target.closest) return;
    var image = target.closest('img');
    if (!image) return;
    var selection = window.getSelection();
    if (selection && !selection.isCollapsed && String(selection).trim()) return;
    var src = image.currentSrc || image.src || '';
    if (!src || !window.MojiImage) return;
    event.preventDefault();
    event.stopPropagation();
    var root = image.closest('.article-body') || document.body;
    var images = root.querySelectorAll('img');
    var items = [];
    var selected = 0;
    for (var i = 0; i < images.length; i++) {
      var item = images[i];
      var itemSrc = item.currentSrc || item.src || '';
      if (!itemSrc) continue;
      if (item === image) selected = items.length;
      items.push({
        src: itemSrc,
        alt: item.getAttribute('alt') || '',
        title: item.getAttribute('title') || '',
        width: item.naturalWidth || 0,
        height: item.naturalHeight || 0
      });
    }
    if (window.MojiImage.onImagesOpen) {
      window.MojiImage.onImagesOpen(JSON.stringify(items), selected);
    } else if (window.MojiImage.onImageOpen) {
      window.MojiImage.onImageOpen(
        src,
        image.getAttribute('alt') || '',
        image.getAttribute('title') || '',
        image.naturalWidth || 0,
        image.naturalHeight || 0
      );
    }
  }, true);
})();
</script>
"""

/**
 * Styles the clip reference cards that CLIP_REFERENCE_SCRIPT listens for; the pointer cursor is
 * limited to cards carrying data-clip-id, the same attribute the script requires, so cards without
 * it look and behave as static. The title truncates with an ellipsis because min-width:0 lets the
 * flex item shrink below its text width. Dark colours here follow the system colour-scheme media
 * query only; READER_DARK_CSS repeats the same values under html.moji-dark so the class can switch
 * them regardless of the system setting.
 */
const val CLIP_REFERENCE_CSS = """
.clip-reference{display:block;margin:18px 0;padding:13px 15px 12px;border:1px solid #dce3df;border-left:3px solid #4c9e85;border-radius:6px;background:#f6f8f7}
.clip-reference[data-clip-id]{cursor:pointer}
.clip-reference-unavailable{opacity:.78}
.clip-reference-head{display:flex;align-items:center;gap:8px;min-width:0;margin-bottom:8px;line-height:1.4}
.clip-reference-head strong{min-width:0;flex:1 1 auto;overflow:hidden;color:#46534e;font-size:13px;text-overflow:ellipsis;white-space:nowrap}
.clip-reference-open{flex:0 0 auto;margin-left:auto;color:#397b65;font-size:11px;line-height:1.4;white-space:nowrap}
.clip-reference-kind{flex-shrink:0;padding:2px 6px;border-radius:4px;background:#dceee7;color:#2f725d;font-size:11px;font-weight:600}
.clip-reference .clip-reference-quote{margin:0;padding:0;border:0;color:#27332f;font-size:15px;line-height:1.7}
.clip-reference .clip-reference-comment{margin:8px 0 0;padding-top:8px;border-top:1px solid #dce3df;color:#52615b;font-size:13px;line-height:1.65}
.clip-reference-source{display:flex;justify-content:space-between;gap:12px;margin-top:9px;color:#718079;font-size:11px;line-height:1.4}
.clip-reference-source span{flex-shrink:0;color:#397b65}
@media (prefers-color-scheme:dark){.clip-reference{border-color:#45504a;border-left-color:#71aa91;background:#29312d}.clip-reference-head strong{color:#d5ddd8}.clip-reference-kind{background:#345346;color:#b6dec9}.clip-reference-open{color:#9fc7ad}.clip-reference .clip-reference-quote{color:#e6ebe7}.clip-reference .clip-reference-comment{border-color:#45504a;color:#c0c9c3}.clip-reference-source{color:#9ba8a1}}
"""

/**
 * Listens in the bubble phase and only reacts inside an aside.clip-reference that has
 * data-clip-id, then replaces the default action with a navigation to the moji-reference scheme.
 * The id is URI-encoded, so an id containing a slash, space or question mark stays one path
 * segment. Unlike the image script there is no bound-once flag, so injecting this twice adds two
 * listeners and two navigations per tap.
 */
const val CLIP_REFERENCE_SCRIPT = """
<script>
document.addEventListener('click',function(event){
  var target=event.target;
  if(!target||!target.closest)return;
  var card=target.closest('aside.clip-reference[data-clip-id]');
  if(!card)return;
  event.preventDefault();
  window.location.href='moji-reference://clip/'+encodeURIComponent(card.getAttribute('data-clip-id'));
});
</script>
"""

/**
 * Tracks touch selection and draws highlights. touchstart resets state; touchend sets
 * pointerReleased; selectionchange previews once per animation frame and, after release, debounces
 * 180 ms into emitNow. emitNow retries up to 12 times every 80 ms until the selection is
 * non-empty, measures position as body-text characters before its start, bounds it with up to 64
 * line rects, drops unchanged repeats, and after 300 ms sends onSelection and sets keepPreview.
 * MojiApplyAnnotation first wraps the node-path snapshot of that selection, else relocates the
 * quote by position with whitespace-tolerant matching. Marks are wrapped last-first so earlier
 * text offsets stay valid.
 */
const val CLIP_SELECTION_SCRIPT = """
<script>
(function(){
  var body = document.body;
  if (!body) return;
  var timer = null;
  var settleTimer = null;
  var previewFrame = null;
  var keepPreview = false;
  var pointerReleased = false;
  var lastPointerX = -1;
  var lastPointerY = -1;
  var pendingQuote = "";
  var pendingPosition = 0;
  var pendingLeft = 0;
  var pendingTop = 0;
  var pendingWidth = 0;
  var pendingHeight = 0;
  var pendingSelection = null;

  function updatePointer(event, changedTouches) {
    var touches = changedTouches ? event.changedTouches : event.touches;
    var touch = touches && touches.length ? touches[0] : null;
    if (!touch) return;
    lastPointerX = touch.clientX;
    lastPointerY = touch.clientY;
  }

  function nodePath(node) {
    var path = [];
    while (node && node !== body) {
      var parent = node.parentNode;
      if (!parent) return null;
      path.unshift(Array.prototype.indexOf.call(parent.childNodes, node));
      node = parent;
    }
    return node === body ? path : null;
  }

  function nodeFromPath(path) {
    var node = body;
    for (var index = 0; index < path.length; index++) {
      if (!node || !node.childNodes || !node.childNodes[path[index]]) return null;
      node = node.childNodes[path[index]];
    }
    return node;
  }

  function captureRange(range) {
    var startPath = nodePath(range.startContainer);
    var endPath = nodePath(range.endContainer);
    if (!startPath || !endPath) return null;
    return {
      startPath: startPath,
      startOffset: range.startOffset,
      endPath: endPath,
      endOffset: range.endOffset
    };
  }

  function restoreRange(selection) {
    if (!selection) return null;
    var start = nodeFromPath(selection.startPath);
    var end = nodeFromPath(selection.endPath);
    if (!start || !end || !body.contains(start) || !body.contains(end)) return null;
    try {
      var range = document.createRange();
      range.setStart(start, selection.startOffset);
      range.setEnd(end, selection.endOffset);
      return range.collapsed ? null : range;
    } catch (error) {
      return null;
    }
  }

  function currentRects(limit) {
    var selection = window.getSelection();
    if (!selection || selection.rangeCount === 0 || selection.isCollapsed) return [];
    var range = selection.getRangeAt(0);
    if (!body.contains(range.commonAncestorContainer)) return [];
    var source = range.getClientRects();
    var result = [];
    var maxRects = limit || 8;
    for (var index = 0; index < source.length && result.length < maxRects; index++) {
      var rect = source[index];
      if (!rect || rect.width <= 0 || rect.height <= 0) continue;
      result.push({
        left: Math.max(0, rect.left),
        top: Math.max(0, rect.top),
        width: Math.max(1, rect.width),
        height: Math.max(1, rect.height)
      });
    }
    return result;
  }

  function unionRects(rects) {
    if (!rects.length) return null;
    var left = rects[0].left;
    var top = rects[0].top;
    var right = left + rects[0].width;
    var bottom = top + rects[0].height;
    for (var index = 1; index < rects.length; index++) {
      var rect = rects[index];
      left = Math.min(left, rect.left);
      top = Math.min(top, rect.top);
      right = Math.max(right, rect.left + rect.width);
      bottom = Math.max(bottom, rect.top + rect.height);
    }
    return {
      left: left,
      top: top,
      width: Math.max(1, right - left),
      height: Math.max(1, bottom - top)
    };
  }

  function emitPreview(force) {
    if ((keepPreview && !force) || !window.MojiAnnotation || !window.MojiAnnotation.onSelectionPreview) return;
    window.MojiAnnotation.onSelectionPreview(JSON.stringify(currentRects()), lastPointerX, lastPointerY);
  }

  function schedulePreview() {
    if (previewFrame !== null) return;
    previewFrame = window.requestAnimationFrame(function(){
      previewFrame = null;
      emitPreview();
    });
  }

  function clearPreview() {
    if (previewFrame !== null) {
      window.cancelAnimationFrame(previewFrame);
      previewFrame = null;
    }
    if (window.MojiAnnotation && window.MojiAnnotation.onSelectionPreview) {
      window.MojiAnnotation.onSelectionPreview('[]', -1, -1);
    }
  }

  function emitNow(attempt) {
    if (!pointerReleased) return;
    attempt = attempt || 0;
    var selection = window.getSelection();
    var ready = selection && selection.rangeCount > 0 && !selection.isCollapsed && body.contains(selection.anchorNode);
    if (!ready) {
      if (attempt < 12) setTimeout(function(){ emitNow(attempt + 1); }, 80);
      return;
    }
    var range = selection.getRangeAt(0).cloneRange();
    pendingSelection = captureRange(range);
    var quote = selection.toString().trim();
    if (!quote) {
      if (attempt < 12) setTimeout(function(){ emitNow(attempt + 1); }, 80);
      return;
    }
    var before = document.createRange();
    before.selectNodeContents(body);
    before.setEnd(range.startContainer, range.startOffset);
    var position = before.toString().length;
    // Use the same line rectangles as the visible selection preview. On
    // multi-line Android selections the aggregate range rect can briefly
    // report a stale horizontal origin during the first frame.
    var bounds = unionRects(currentRects(64));
    if (!bounds) {
      var rect = range.getBoundingClientRect();
      bounds = {
        left: Math.max(0, rect.left),
        top: Math.max(0, rect.top),
        width: Math.max(1, rect.width),
        height: Math.max(1, rect.height)
      };
    }
    var left = Math.max(0, bounds.left);
    var top = Math.max(0, bounds.top);
    var width = Math.max(1, bounds.width);
    var height = Math.max(1, bounds.height);
    if (quote === pendingQuote && position === pendingPosition &&
        Math.abs(left - pendingLeft) < 1 && Math.abs(top - pendingTop) < 1 &&
        Math.abs(width - pendingWidth) < 1 && Math.abs(height - pendingHeight) < 1) return;
    pendingQuote = quote;
    pendingPosition = position;
    pendingLeft = left;
    pendingTop = top;
    pendingWidth = width;
    pendingHeight = height;
    if (settleTimer) clearTimeout(settleTimer);
    settleTimer = setTimeout(function(){
      settleTimer = null;
      if (!pendingQuote) return;
      keepPreview = true;
      emitPreview(true);
      if (window.MojiAnnotation && window.MojiAnnotation.onSelection) {
        window.MojiAnnotation.onSelection(
          pendingQuote, pendingPosition, pendingLeft, pendingTop, pendingWidth, pendingHeight
        );
      }
      pendingQuote = "";
      pendingPosition = 0;
    }, pointerReleased ? 300 : 900);
  }

  function emit() {
    if (keepPreview) return;
    schedulePreview();
    if (!pointerReleased) return;
    if (timer) clearTimeout(timer);
    if (settleTimer) {
      clearTimeout(settleTimer);
      settleTimer = null;
    }
    timer = setTimeout(function(){ emitNow(0); }, 180);
  }

  function annotationColorClass(value) {
    var color = String(value || "").toLowerCase();
    if (color === "#c8e6d4") return "annotation-green";
    if (color === "#a8c8f5") return "annotation-blue";
    if (color === "#efc3cf") return "annotation-rose";
    if (color === "#d6c6ed") return "annotation-violet";
    if (color === "#f2c6a0") return "annotation-orange";
    return "annotation-yellow";
  }

  function hasAnnotationColor(value) {
    var color = String(value || "").toLowerCase();
    return color.length > 0 && color !== "none";
  }

  function annotationMarks(annotationId) {
    var all = document.querySelectorAll(".moji-annotation-highlight[data-annotation-id]");
    var result = [];
    for (var index = 0; index < all.length; index++) {
      if (all[index].getAttribute("data-annotation-id") === annotationId) result.push(all[index]);
    }
    return result;
  }

  function unwrapAnnotation(annotationId) {
    removeAnnotationBadges(annotationId);
    var marks = annotationMarks(annotationId);
    var parents = [];
    for (var index = marks.length - 1; index >= 0; index--) {
      var mark = marks[index];
      var parent = mark.parentNode;
      if (!parent) continue;
      while (mark.firstChild) parent.insertBefore(mark.firstChild, mark);
      parent.removeChild(mark);
      parents.push(parent);
    }
    for (var parentIndex = 0; parentIndex < parents.length; parentIndex++) {
      if (parents[parentIndex].normalize) parents[parentIndex].normalize();
    }
    return marks.length > 0;
  }

  function removeAnnotationBadges(annotationId) {
    var badges = document.querySelectorAll(".moji-annotation-badge");
    for (var index = badges.length - 1; index >= 0; index--) {
      if (badges[index].getAttribute("data-annotation-badge-id") === annotationId) badges[index].remove();
    }
  }

  function ensureAnnotationBadge(annotationId) {
    var marks = annotationMarks(annotationId);
    var host = marks.length ? marks[marks.length - 1] : null;
    removeAnnotationBadges(annotationId);
    if (!host) return;
    var badge = document.createElement("span");
    badge.className = "moji-annotation-badge";
    badge.setAttribute("data-annotation-badge-id", annotationId);
    badge.setAttribute("title", "批注");
    badge.setAttribute("aria-hidden", "true");
    host.appendChild(badge);
  }

  function setAnnotationStyle(annotationId, color, hasNote) {
    var marks = annotationMarks(annotationId);
    var colorClasses = ["annotation-yellow", "annotation-green", "annotation-blue", "annotation-rose", "annotation-violet", "annotation-orange"];
    var hasHighlight = hasAnnotationColor(color);
    for (var index = 0; index < marks.length; index++) {
      for (var colorIndex = 0; colorIndex < colorClasses.length; colorIndex++) {
        marks[index].classList.remove(colorClasses[colorIndex]);
      }
      if (hasHighlight) {
        marks[index].classList.add(annotationColorClass(color));
        marks[index].style.setProperty("background-color", color, "important");
      } else {
        marks[index].style.removeProperty("background-color");
      }
      marks[index].classList.toggle("moji-annotation-noteonly", !!hasNote);
    }
    if (hasNote) ensureAnnotationBadge(annotationId);
    else removeAnnotationBadges(annotationId);
    return marks.length > 0;
  }

  function updateAnnotationColor(annotationId, color) {
    var marks = annotationMarks(annotationId);
    var hasNote = marks.length > 0 && marks[0].classList.contains("moji-annotation-noteonly");
    return setAnnotationStyle(annotationId, color, hasNote);
  }

  function flexibleMatchEnd(fullText, start, quoteText) {
    var textIndex = start;
    var quoteIndex = 0;
    while (quoteIndex < quoteText.length) {
      if (/\s/.test(quoteText[quoteIndex])) {
        while (quoteIndex < quoteText.length && /\s/.test(quoteText[quoteIndex])) quoteIndex++;
        while (textIndex < fullText.length && /\s/.test(fullText[textIndex])) textIndex++;
        continue;
      }
      if (textIndex >= fullText.length || fullText[textIndex] !== quoteText[quoteIndex]) return -1;
      textIndex++;
      quoteIndex++;
    }
    return textIndex;
  }

  function resolveTextRange(fullText, quoteText, position) {
    var start = Number(position);
    if (start >= 0 && start <= fullText.length) {
      var end = flexibleMatchEnd(fullText, start, quoteText);
      if (end >= start) return { start: start, end: end };
    }
    start = fullText.indexOf(quoteText);
    if (start >= 0) return { start: start, end: start + quoteText.length };
    var firstCharacter = quoteText.replace(/^\s+/, "").charAt(0);
    if (!firstCharacter) return null;
    start = fullText.indexOf(firstCharacter);
    while (start >= 0) {
      var candidateEnd = flexibleMatchEnd(fullText, start, quoteText);
      if (candidateEnd >= start) return { start: start, end: candidateEnd };
      start = fullText.indexOf(firstCharacter, start + 1);
    }
    return null;
  }

  function wrapAnnotation(annotationId, quote, position, color, hasNote) {
    if (annotationMarks(annotationId).length) return setAnnotationStyle(annotationId, color, hasNote);
    var quoteText = String(quote || "");
    if (!quoteText) return false;
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
      acceptNode: function(node) {
        var parent = node.parentElement;
        if (!parent || parent.closest('script,style,noscript')) return NodeFilter.FILTER_REJECT;
        return NodeFilter.FILTER_ACCEPT;
      }
    });
    var nodes = [];
    var fullText = "";
    var node;
    while ((node = walker.nextNode())) {
      nodes.push(node);
      fullText += node.nodeValue || "";
    }
    var resolved = resolveTextRange(fullText, quoteText, position);
    if (!resolved) return false;
    var start = resolved.start;
    var end = resolved.end;
    var cursor = 0;
    var spans = [];
    for (var index = 0; index < nodes.length; index++) {
      var text = nodes[index].nodeValue || "";
      var nodeEnd = cursor + text.length;
      if (nodeEnd > start && cursor < end) {
        spans.push({
          node: nodes[index],
          from: Math.max(0, start - cursor),
          to: Math.min(text.length, end - cursor)
        });
      }
      cursor = nodeEnd;
      if (cursor >= end) break;
    }
    for (var spanIndex = spans.length - 1; spanIndex >= 0; spanIndex--) {
      var span = spans[spanIndex];
      if (span.from >= span.to) continue;
      try {
        var range = document.createRange();
        range.setStart(span.node, span.from);
        range.setEnd(span.node, span.to);
        var mark = document.createElement("mark");
        mark.className = "moji-annotation-highlight " + (hasNote ? "moji-annotation-noteonly " : "") + (hasAnnotationColor(color) ? annotationColorClass(color) : "");
        mark.setAttribute("data-annotation-id", annotationId);
        if (hasAnnotationColor(color)) mark.style.setProperty("background-color", color, "important");
        range.surroundContents(mark);
      } catch (error) {
        return false;
      }
    }
    if (hasNote) ensureAnnotationBadge(annotationId);
    return true;
  }

  function wrapPendingSelection(annotationId, color, hasNote) {
    var pendingRange = restoreRange(pendingSelection);
    if (!pendingRange) return false;
    var startContainer = pendingRange.startContainer;
    var endContainer = pendingRange.endContainer;
    if (!body.contains(startContainer) || !body.contains(endContainer)) return false;
    var spans = [];
    var walker = document.createTreeWalker(body, NodeFilter.SHOW_TEXT, {
      acceptNode: function(node) {
        var parent = node.parentElement;
        if (!parent || parent.closest('script,style,noscript')) return NodeFilter.FILTER_REJECT;
        try {
          return pendingRange.intersectsNode(node) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_REJECT;
        } catch (error) {
          return NodeFilter.FILTER_REJECT;
        }
      }
    });
    var node;
    while ((node = walker.nextNode())) {
      var from = node === startContainer ? pendingRange.startOffset : 0;
      var to = node === endContainer ? pendingRange.endOffset : (node.nodeValue || "").length;
      if (from < to) spans.push({ node: node, from: from, to: to });
    }
    if (!spans.length) return false;
    for (var index = spans.length - 1; index >= 0; index--) {
      var span = spans[index];
      try {
        var range = document.createRange();
        range.setStart(span.node, span.from);
        range.setEnd(span.node, span.to);
        var mark = document.createElement("mark");
        mark.className = "moji-annotation-highlight " + (hasNote ? "moji-annotation-noteonly " : "") + (hasAnnotationColor(color) ? annotationColorClass(color) : "");
        mark.setAttribute("data-annotation-id", annotationId);
        if (hasAnnotationColor(color)) mark.style.setProperty("background-color", color, "important");
        range.surroundContents(mark);
      } catch (error) {
        return false;
      }
    }
    if (hasNote) ensureAnnotationBadge(annotationId);
    pendingSelection = null;
    return true;
  }

  window.MojiApplyAnnotation = function(annotationId, quote, position, color, hasNote) {
    if (wrapPendingSelection(annotationId, color, !!hasNote)) return true;
    return wrapAnnotation(annotationId, quote, position, color, !!hasNote);
  };

  window.MojiUpdateAnnotationColor = function(annotationId, color) {
    return updateAnnotationColor(annotationId, color);
  };

  window.MojiRemoveAnnotation = function(annotationId) {
    return unwrapAnnotation(annotationId);
  };

  window.MojiScrollToAnnotation = function(annotationId, quote, position) {
    var target = null;
    var marks = document.querySelectorAll(".moji-annotation-highlight[data-annotation-id]");
    for (var index = 0; index < marks.length; index++) {
      if (marks[index].getAttribute("data-annotation-id") === annotationId) {
        target = marks[index];
        break;
      }
    }
    if (target) {
      target.scrollIntoView({ block: "center", behavior: "smooth" });
      return true;
    }

    var quoteText = String(quote || "");
    if (!quoteText) return false;
    var walker = document.createTreeWalker(body, NodeFilter.SHOW_TEXT, {
      acceptNode: function(node) {
        var parent = node.parentElement;
        if (!parent || parent.closest("script,style,noscript")) return NodeFilter.FILTER_REJECT;
        return NodeFilter.FILTER_ACCEPT;
      }
    });
    var nodes = [];
    var fullText = "";
    var node;
    while ((node = walker.nextNode())) {
      nodes.push(node);
      fullText += node.nodeValue || "";
    }
    var resolved = resolveTextRange(fullText, quoteText, position);
    if (!resolved) return false;
    var startNode = null;
    var endNode = null;
    var startOffset = 0;
    var endOffset = 0;
    var cursor = 0;
    for (var nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++) {
      var text = nodes[nodeIndex].nodeValue || "";
      var nodeEnd = cursor + text.length;
      if (!startNode && resolved.start >= cursor && resolved.start <= nodeEnd) {
        startNode = nodes[nodeIndex];
        startOffset = resolved.start - cursor;
      }
      if (!endNode && resolved.end >= cursor && resolved.end <= nodeEnd) {
        endNode = nodes[nodeIndex];
        endOffset = resolved.end - cursor;
        break;
      }
      cursor = nodeEnd;
    }
    if (!startNode || !endNode) return false;
    try {
      var range = document.createRange();
      range.setStart(startNode, startOffset);
      range.setEnd(endNode, endOffset);
      var rect = range.getBoundingClientRect();
      var top = window.scrollY + rect.top - (window.innerHeight * 0.38);
      window.scrollTo({ top: Math.max(0, top), behavior: "smooth" });
      return true;
    } catch (error) {
      return false;
    }
  };

  window.MojiEmitSelection = function(){
    if (!pointerReleased) return;
    emitNow(0);
  };

  window.MojiPointerUp = function(){
    if (keepPreview) return;
    pointerReleased = true;
    emitNow(0);
  };

  window.MojiLockAnnotation = function(){
    keepPreview = true;
    pendingQuote = "";
    if (timer) clearTimeout(timer);
    if (settleTimer) clearTimeout(settleTimer);
    var selection = window.getSelection();
    if (selection) selection.removeAllRanges();
  };

  window.MojiClearSelection = function(){
    keepPreview = false;
    pointerReleased = false;
    pendingQuote = "";
    if (timer) clearTimeout(timer);
    if (settleTimer) clearTimeout(settleTimer);
    var selection = window.getSelection();
    if (selection) selection.removeAllRanges();
    clearPreview();
  };

  document.addEventListener('selectionchange', emit);
  document.addEventListener('touchstart', function(event){
    updatePointer(event, false);
    pendingSelection = null;
    keepPreview = false;
    pointerReleased = false;
    pendingQuote = "";
    if (timer) clearTimeout(timer);
    if (settleTimer) {
      clearTimeout(settleTimer);
      settleTimer = null;
    }
    emitPreview();
  }, {passive:true,capture:true});
  document.addEventListener('touchmove', function(event){
    updatePointer(event, false);
    schedulePreview();
  }, {passive:true,capture:true});
  document.addEventListener('touchend', function(event){
    updatePointer(event, true);
    pointerReleased = true;
    emitPreview();
    emit();
  }, {passive:true,capture:true});
  document.addEventListener('touchcancel', function(){
    pointerReleased = false;
  }, {passive:true,capture:true});
  document.addEventListener('click', function(event){
    var target = event.target;
    if (!target || !target.closest) return;
    var badge = target.closest('.moji-annotation-badge[data-annotation-badge-id]');
    var mark = target.closest('mark.moji-annotation-highlight[data-annotation-id],span.moji-annotation-highlight[data-annotation-id]');
    var annotationId = badge ? badge.getAttribute('data-annotation-badge-id') : (mark ? mark.getAttribute('data-annotation-id') : null);
    if (!annotationId) return;
    var allMarks = document.querySelectorAll('.moji-annotation-highlight[data-annotation-id]');
    var rects = [];
    for (var index = 0; index < allMarks.length && rects.length < 8; index++) {
      var item = allMarks[index];
      if (item.getAttribute('data-annotation-id') !== annotationId) continue;
      var rect = item.getBoundingClientRect();
      if (rect.width <= 0 || rect.height <= 0) continue;
      rects.push({
        left: Math.max(0, rect.left),
        top: Math.max(0, rect.top),
        width: Math.max(1, rect.width),
        height: Math.max(1, rect.height)
      });
    }
    if (!rects.length) return;
    event.preventDefault();
    window.MojiLockAnnotation();
    if (window.MojiAnnotation && window.MojiAnnotation.onAnnotationClick) {
      window.MojiAnnotation.onAnnotationClick(annotationId, JSON.stringify(rects));
    }
  }, {passive:false,capture:true});
  body.addEventListener('contextmenu', function(event){
    event.preventDefault();
    keepPreview = false;
    emit();
  }, {passive:false,capture:true});
})();
</script>
"""

/**
 * Justifies body text but keeps code blocks left-aligned. The annotation-* class names must match
 * those the selection script's colour mapping returns. A note-only mark gets a dashed underline
 * drawn by a repeating gradient over a transparent background; when the script also sets an inline
 * important background-color, that colour shows beneath the underline. The badge draws a speech
 * bubble from borders and ignores pointer events, so a tap on it reaches the mark underneath. The
 * data-moji-align rules override the body justification per element. In dark mode highlighted text
 * is forced dark because the highlight backgrounds stay light.
 */
const val NOTE_SEMANTIC_CSS = """
body{text-align:justify !important}pre,pre code{text-align:left !important}
mark.moji-text-highlight,span.moji-text-highlight{padding:0 1px;border-radius:3px;color:inherit}
mark.moji-text-highlight-yellow,span.moji-text-highlight-yellow{background:#f5df8a}
mark.moji-text-highlight-green,span.moji-text-highlight-green{background:#c8e6d4}
mark.moji-text-highlight-blue,span.moji-text-highlight-blue{background:#a8c8f5}
mark.moji-text-highlight-rose,span.moji-text-highlight-rose{background:#efc3cf}
mark.moji-text-highlight-violet,span.moji-text-highlight-violet{background:#d6c6ed}
mark.moji-text-highlight-orange,span.moji-text-highlight-orange{background:#f2c6a0}
mark.moji-annotation-highlight.moji-annotation-noteonly{--annotation-bg:transparent;background-color:var(--annotation-bg) !important;background-image:repeating-linear-gradient(90deg,var(--moji-annotation-line-color,#6faf96) 0 10px,transparent 10px 15px) !important;background-repeat:repeat-x !important;background-position:0 100% !important;background-size:auto 1.5px !important;box-decoration-break:clone;-webkit-box-decoration-break:clone;color:inherit !important;padding:0 !important;border-radius:0 !important;box-shadow:none !important;text-decoration:none !important}.moji-annotation-noteonly.annotation-yellow{background-color:#f5e6a8 !important}.moji-annotation-noteonly.annotation-green{background-color:#c8e6d4 !important}.moji-annotation-noteonly.annotation-blue{background-color:#a8c8f5 !important}.moji-annotation-noteonly.annotation-rose{background-color:#efc3cf !important}.moji-annotation-noteonly.annotation-violet{background-color:#d6c6ed !important}.moji-annotation-noteonly.annotation-orange{background-color:#f2c6a0 !important}mark.moji-annotation-highlight.annotation-yellow,mark.moji-annotation-highlight.annotation-green,mark.moji-annotation-highlight.annotation-blue,mark.moji-annotation-highlight.annotation-rose,mark.moji-annotation-highlight.annotation-violet,mark.moji-annotation-highlight.annotation-orange,.moji-annotation-noteonly.annotation-yellow,.moji-annotation-noteonly.annotation-green,.moji-annotation-noteonly.annotation-blue,.moji-annotation-noteonly.annotation-rose,.moji-annotation-noteonly.annotation-violet,.moji-annotation-noteonly.annotation-orange{color:#202421 !important}mark.moji-annotation-highlight[style*="background-color"]{color:#202421 !important}
.moji-annotation-badge{position:relative;z-index:3;width:16px;height:15px;display:inline-flex;align-items:center;justify-content:center;margin-left:3px;vertical-align:super;pointer-events:none;color:#5f6b66}.moji-annotation-badge::before{content:"";position:absolute;left:1px;top:1px;width:14px;height:10px;border:1.5px solid currentColor;border-radius:4px;background:transparent;box-sizing:border-box}.moji-annotation-badge::after{content:"";position:absolute;left:4px;top:10px;width:0;height:0;border-left:3px solid transparent;border-right:3px solid transparent;border-top:4px solid currentColor}
/* Android reader uses one consistent paragraph rhythm and alignment. */
[data-moji-align=left]{text-align:left !important}
[data-moji-align=justify]{text-align:justify !important}
[data-moji-align=center]{text-align:center !important}
[data-moji-align=right]{text-align:right !important}
ul[data-type=taskList]{padding-left:0;list-style:none}
li[data-type=taskItem]{display:flex;align-items:flex-start;gap:.55em;margin:.35em 0}
li[data-type=taskItem]>label{display:inline-flex;align-items:center;min-height:1.85em}
li[data-type=taskItem]>label input{width:1.05em;height:1.05em;margin:0;accent-color:#397b65}
li[data-type=taskItem]>div{min-width:0;flex:1}
li[data-type=taskItem]>div>p{margin:0}
@media (prefers-color-scheme:dark){mark.moji-text-highlight,span.moji-text-highlight{color:#202421}}
"""

/**
 * Applies only while the root element carries the moji-dark class, so the page can go dark
 * independently of the system colour scheme. Annotation and text-highlight marks keep dark text
 * because their backgrounds keep the light highlight colours set inline or by NOTE_SEMANTIC_CSS. A
 * bare text highlight with no colour suffix class gets the yellow background. The clip-reference
 * rules repeat the values of the media-query block in CLIP_REFERENCE_CSS, so a colour change there
 * needs the same change here.
 */
const val READER_DARK_CSS = """
html.moji-dark{color-scheme:dark;background:#1f2522}
html.moji-dark body{color:#e6ebe7;background:#1f2522}
html.moji-dark h1,html.moji-dark h2,html.moji-dark h3,html.moji-dark h4,html.moji-dark h5,html.moji-dark h6{color:#f1f5f2}
html.moji-dark a{color:#9fc7ad}
html.moji-dark blockquote,html.moji-dark figcaption{color:#b8c2bc}
html.moji-dark pre,html.moji-dark code{background:#29312d;border-color:#45504a}
html.moji-dark th{background:#29312d}
html.moji-dark td,html.moji-dark th,html.moji-dark details{border-color:#45504a}
html.moji-dark .moji-annotation-highlight{color:#202421}
html.moji-dark .moji-text-red{color:#ffb4ab}
html.moji-dark .moji-text-orange{color:#fdb975}
html.moji-dark .moji-text-green{color:#8fdaa3}
html.moji-dark .moji-text-blue{color:#9bc8ff}
html.moji-dark .moji-text-purple{color:#d2bbff}
html.moji-dark .moji-text-gray{color:#a0aec0}
html.moji-dark mark.moji-text-highlight:not([class*="moji-text-highlight-"]){background:#f5df8a}
html.moji-dark mark.moji-text-highlight,html.moji-dark span.moji-text-highlight{color:#202421}
html.moji-dark .clip-reference{border-color:#45504a;border-left-color:#71aa91;background:#29312d}
html.moji-dark .clip-reference-head strong{color:#d5ddd8}
html.moji-dark .clip-reference-kind{background:#345346;color:#b6dec9}
html.moji-dark .clip-reference-open{color:#9fc7ad}
html.moji-dark .clip-reference .clip-reference-quote{color:#e6ebe7}
html.moji-dark .clip-reference .clip-reference-comment{border-color:#45504a;color:#c0c9c3}
html.moji-dark .clip-reference-source{color:#9ba8a1}
html.moji-dark .clip-byline{color:#b8c2bc}
html.moji-dark .clip-byline-value,html.moji-dark .clip-byline time{color:#d5ddd8}
"""
