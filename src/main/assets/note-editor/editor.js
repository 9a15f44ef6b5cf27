// The note editor page: the document body is the contenteditable editor. The app drives it through
// window.MojiNoteEditor (see NoteEditorController) and hears back through the Java bridge
// window.MojiNoteEditorNative (NoteEditorController.NoteEditorBridge) and window.MojiImage
// (ImageOpenBridge). Plain ES5, no packages.
(function () {
  'use strict';

  var body = null;
  var savedRange = null;
  var lockedRange = null;
  var tagMode = false;
  var painterFormats = null;
  var BLOCKS = /^(P|DIV|H1|H2|H3|H4|H5|H6|BLOCKQUOTE|PRE|LI|TD|TH|ASIDE|HR|TABLE|UL|OL)$/;
  var INLINE_TAGS = { bold: 'STRONG', italic: 'EM', underline: 'U', strike: 'S', code: 'CODE' };

  function bridge() { return window.MojiNoteEditorNative; }

  function safe(fn) {
    try { fn(); } catch (e) { /* the bridge may be missing or gone */ }
  }

  function editable() { return !!body && body.getAttribute('contenteditable') === 'true'; }

  // ---- content ------------------------------------------------------------------------------

  function plainText() { return body ? (body.innerText || body.textContent || '') : ''; }

  function wordCount(text) {
    var cjk = text.match(/[\u3400-\u9fff\uf900-\ufaff]/g);
    var words = text.replace(/[\u3400-\u9fff\uf900-\ufaff]/g, ' ').match(/[A-Za-z0-9_'\-]+/g);
    return (cjk ? cjk.length : 0) + (words ? words.length : 0);
  }

  function getHTML() {
    if (!body) return '';
    var copy = body.cloneNode(true);
    var marks = copy.querySelectorAll('.moji-cell-selected');
    for (var i = 0; i < marks.length; i++) {
      marks[i].classList.remove('moji-cell-selected');
      if (!marks[i].getAttribute('class')) marks[i].removeAttribute('class');
    }
    var scripts = copy.querySelectorAll('script');
    for (var j = 0; j < scripts.length; j++) scripts[j].parentNode.removeChild(scripts[j]);
    return copy.innerHTML;
  }

  function setContent(html) {
    if (!body) return;
    body.innerHTML = html && html.replace(/\s+/g, '') ? html : '<p><br></p>';
    savedRange = null;
    lockedRange = null;
  }

  function emitChange() {
    var text = plainText();
    var html = getHTML();
    safe(function () { var b = bridge(); if (b) b.onChange(html, text, wordCount(text)); });
    if (tagMode) emitTagContext();
  }

  // ---- selection ----------------------------------------------------------------------------

  function inBody(node) { return !!node && (node === body || body.contains(node)); }

  function currentRange() {
    var sel = window.getSelection();
    if (sel && sel.rangeCount > 0) {
      var r = sel.getRangeAt(0);
      if (inBody(r.commonAncestorContainer)) return r;
    }
    return null;
  }

  function rememberRange() {
    var r = currentRange();
    if (r) savedRange = r.cloneRange();
  }

  // The range to act on: the live selection, else the one kept from before the editor lost focus.
  function workingRange() {
    var r = lockedRange || currentRange() || savedRange;
    if (r) return r;
    r = document.createRange();
    r.selectNodeContents(body);
    r.collapse(false);
    return r;
  }

  function select(range) {
    var sel = window.getSelection();
    if (!sel) return;
    sel.removeAllRanges();
    sel.addRange(range);
    savedRange = range.cloneRange();
  }

  function closest(node, test) {
    while (node && node !== body) {
      if (node.nodeType === 1 && test(node)) return node;
      node = node.parentNode;
    }
    return null;
  }

  function closestTag(node, tags) {
    return closest(node, function (el) { return tags.indexOf(el.tagName) >= 0; });
  }

  // The child of body that holds the node (the top-level block).
  function topBlock(node) {
    while (node && node.parentNode && node.parentNode !== body) node = node.parentNode;
    return node && node.parentNode === body ? node : null;
  }

  function block(node) {
    return closest(node, function (el) { return BLOCKS.test(el.tagName) && el.tagName !== 'TABLE' && el.tagName !== 'UL' && el.tagName !== 'OL'; });
  }

  function selectionState() {
    var r = currentRange() || savedRange;
    var node = r ? r.startContainer : null;
    var link = node ? closestTag(node, ['A']) : null;
    var mark = node ? closestTag(node, ['MARK']) : null;
    var colored = node ? closest(node, function (el) { return el.tagName === 'SPAN' && !!el.style.color; }) : null;
    var blk = node ? block(node) : null;
    var list = node ? closestTag(node, ['UL', 'OL']) : null;
    var cells = body.querySelectorAll('.moji-cell-selected');
    var cell = node ? closestTag(node, ['TD', 'TH']) : null;
    var align = blk ? (blk.style.textAlign || 'left') : 'left';
    var state = {
      hasTextSelection: !!r && !r.collapsed && r.toString().length > 0,
      bold: !!(node && closestTag(node, ['STRONG', 'B'])),
      italic: !!(node && closestTag(node, ['EM', 'I'])),
      underline: !!(node && closestTag(node, ['U'])),
      strike: !!(node && closestTag(node, ['S', 'STRIKE', 'DEL'])),
      code: !!(node && closestTag(node, ['CODE']) && !closestTag(node, ['PRE'])),
      link: !!link,
      linkHref: link ? (link.getAttribute('href') || '') : '',
      highlightColor: mark ? (mark.getAttribute('data-color') || 'yellow') : '',
      textColor: colored ? colorHex(colored.style.color) : '',
      blockStyle: blk && /^H[1-3]$/.test(blk.tagName) ? blk.tagName.toLowerCase() : 'p',
      blockquote: !!(node && closestTag(node, ['BLOCKQUOTE'])),
      codeBlock: !!(node && closestTag(node, ['PRE'])),
      bulletList: !!list && list.tagName === 'UL' && !list.classList.contains('task-list'),
      orderedList: !!list && list.tagName === 'OL',
      taskList: !!list && list.classList.contains('task-list'),
      alignLeft: align === 'left' || align === 'start',
      alignCenter: align === 'center',
      alignRight: align === 'right' || align === 'end',
      alignJustify: align === 'justify',
      inTable: !!cell,
      tableCellSelection: cells.length > 1,
      selectedCellCount: cells.length,
      canMergeCells: cells.length > 1 || (!!cell && !!cell.nextElementSibling),
      canSplitCell: !!cell && (cell.colSpan || 1) > 1,
      formatPainterActive: !!painterFormats
    };
    if (r && r.getBoundingClientRect) {
      var rect = r.getBoundingClientRect();
      state.rect = { left: rect.left, top: rect.top, width: rect.width, height: rect.height };
    }
    return state;
  }

  function colorHex(value) {
    var m = /rgb\((\d+),\s*(\d+),\s*(\d+)\)/.exec(value || '');
    if (!m) return (value || '').toLowerCase();
    var hex = '#';
    for (var i = 1; i <= 3; i++) hex += ('0' + parseInt(m[i], 10).toString(16)).slice(-2);
    return hex;
  }

  function emitSelection() {
    if (!body) return;
    rememberRange();
    var state = selectionState();
    var json = JSON.stringify(state);
    safe(function () { var b = bridge(); if (b) b.onSelection(json); });
    if (state.hasTextSelection) {
      var r = currentRange() || savedRange;
      var quote = r.toString();
      var before = document.createRange();
      before.selectNodeContents(body);
      before.setEnd(r.startContainer, r.startOffset);
      var position = before.toString().length;
      safe(function () { var b = bridge(); if (b) b.onTextSelection(quote, position); });
    }
  }

  // ---- inline formats -----------------------------------------------------------------------

  function unwrap(el) {
    var parent = el.parentNode;
    while (el.firstChild) parent.insertBefore(el.firstChild, el);
    parent.removeChild(el);
  }

  function wrapRange(range, el) {
    el.appendChild(range.extractContents());
    range.insertNode(el);
    var r = document.createRange();
    r.selectNodeContents(el);
    select(r);
    return el;
  }

  // Toggles an inline element around the selection: inside one, it is removed; else the
  // selection is wrapped in a new one.
  function toggleInline(tag) {
    var r = workingRange();
    var existing = closestTag(r.commonAncestorContainer, tag === 'STRONG' ? ['STRONG', 'B'] : tag === 'EM' ? ['EM', 'I'] : tag === 'S' ? ['S', 'STRIKE', 'DEL'] : [tag]);
    if (existing) {
      unwrap(existing);
      return;
    }
    if (r.collapsed) return;
    wrapRange(r, document.createElement(tag));
  }

  function removeWithin(range, test) {
    var holder = closest(range.commonAncestorContainer, test);
    if (holder) unwrap(holder);
    if (range.collapsed) return;
    var frag = range.extractContents();
    var inner = frag.querySelectorAll ? frag.querySelectorAll('*') : [];
    for (var i = inner.length - 1; i >= 0; i--) if (test(inner[i])) unwrap(inner[i]);
    var span = document.createElement('span');
    span.appendChild(frag);
    range.insertNode(span);
    var r = document.createRange();
    r.selectNodeContents(span);
    unwrap(span);
    select(r);
  }

  function setHighlight(value) {
    var r = workingRange();
    var isMark = function (el) { return el.tagName === 'MARK'; };
    if (!value) { removeWithin(r, isMark); return; }
    var existing = closest(r.commonAncestorContainer, isMark);
    if (existing) { existing.setAttribute('data-color', value); return; }
    if (r.collapsed) return;
    var mark = document.createElement('mark');
    mark.setAttribute('data-color', value);
    wrapRange(r, mark);
  }

  function setTextColor(value) {
    var r = workingRange();
    var isColor = function (el) { return el.tagName === 'SPAN' && !!el.style.color; };
    if (!value) { removeWithin(r, isColor); return; }
    var existing = closest(r.commonAncestorContainer, isColor);
    if (existing) { existing.style.color = value; return; }
    if (r.collapsed) return;
    var span = document.createElement('span');
    span.style.color = value;
    wrapRange(r, span);
  }

  function setLink(url) {
    var r = workingRange();
    var link = closestTag(r.commonAncestorContainer, ['A']);
    if (!url) { if (link) unwrap(link); return; }
    if (link) { link.setAttribute('href', url); return; }
    var a = document.createElement('a');
    a.setAttribute('href', url);
    if (r.collapsed) {
      a.textContent = url;
      r.insertNode(a);
      return;
    }
    wrapRange(r, a);
  }

  function clearFormatting() {
    var r = workingRange();
    var formatting = function (el) { return /^(STRONG|B|EM|I|U|S|STRIKE|DEL|CODE|MARK|SPAN|A|FONT)$/.test(el.tagName); };
    var holder;
    while ((holder = closest(r.commonAncestorContainer, formatting))) unwrap(holder);
    removeWithin(r, formatting);
  }

  function inlineFormatsAt(node) {
    var list = [];
    while (node && node !== body) {
      if (node.nodeType === 1 && /^(STRONG|B|EM|I|U|S|CODE|MARK|SPAN)$/.test(node.tagName)) list.push(node.cloneNode(false));
      node = node.parentNode;
    }
    return list;
  }

  function applyFormats(formats) {
    var r = workingRange();
    if (r.collapsed || !formats.length) return;
    var outer = formats[formats.length - 1].cloneNode(false);
    var inner = outer;
    for (var i = formats.length - 2; i >= 0; i--) {
      var next = formats[i].cloneNode(false);
      inner.appendChild(next);
      inner = next;
    }
    inner.appendChild(r.extractContents());
    r.insertNode(outer);
  }

  // ---- blocks -------------------------------------------------------------------------------

  function currentBlock() {
    var r = workingRange();
    var node = r.startContainer;
    if (node === body) node = body.childNodes[Math.min(r.startOffset, body.childNodes.length - 1)] || null;
    var blk = node ? block(node) : null;
    if (!blk && node) {
      // Loose text directly in body goes into a paragraph first.
      var top = topBlock(node);
      if (top && top.nodeType === 3) {
        var p = document.createElement('p');
        body.insertBefore(p, top);
        p.appendChild(top);
        blk = p;
      } else {
        blk = top;
      }
    }
    return blk;
  }

  function renameBlock(el, tag) {
    var next = document.createElement(tag);
    while (el.firstChild) next.appendChild(el.firstChild);
    if (el.style && el.style.textAlign) next.style.textAlign = el.style.textAlign;
    el.parentNode.replaceChild(next, el);
    return next;
  }

  function setBlockStyle(tag) {
    var blk = currentBlock();
    if (!blk || /^(LI|TD|TH|ASIDE|HR)$/.test(blk.tagName)) return;
    renameBlock(blk, tag.toUpperCase());
  }

  function toggleBlock(tag) {
    var blk = currentBlock();
    if (!blk) return;
    var inside = closestTag(blk, [tag]);
    if (inside) { renameBlock(inside, 'P'); return; }
    if (/^(LI|TD|TH|ASIDE|HR)$/.test(blk.tagName)) return;
    renameBlock(blk, tag);
  }

  function toggleList(kind) {
    var blk = currentBlock();
    if (!blk) return;
    var listTag = kind === 'orderedList' ? 'OL' : 'UL';
    var list = closestTag(blk, ['UL', 'OL']);
    var wantsTask = kind === 'taskList';
    if (list && list.tagName === listTag && list.classList.contains('task-list') === wantsTask) {
      // Same list again: its items become paragraphs.
      var items = list.querySelectorAll('li');
      for (var i = 0; i < items.length; i++) list.parentNode.insertBefore(renameBlock(items[i], 'P'), list);
      list.parentNode.removeChild(list);
      return;
    }
    if (list) {
      var replaced = renameBlock(list, listTag);
      if (wantsTask) replaced.className = 'task-list'; else replaced.removeAttribute('class');
      return;
    }
    var created = document.createElement(listTag);
    if (wantsTask) created.className = 'task-list';
    blk.parentNode.insertBefore(created, blk);
    created.appendChild(renameBlock(blk, 'LI'));
  }

  function align(value) {
    var blk = currentBlock();
    if (blk) blk.style.textAlign = value === 'left' ? '' : value;
  }

  // Inserts nodes after the block holding the caret (or at the end) and puts the caret after them.
  function insertBlocks(nodes) {
    var r = workingRange();
    var anchor = topBlock(r.startContainer === body ? body.childNodes[r.startOffset] || body.lastChild : r.startContainer);
    var emptyAnchor = anchor && anchor.nodeType === 1 && anchor.tagName === 'P' && !anchor.textContent.replace(/\s+/g, '') && !anchor.querySelector('img');
    var ref = anchor ? anchor.nextSibling : null;
    for (var i = 0; i < nodes.length; i++) body.insertBefore(nodes[i], ref);
    if (emptyAnchor) body.removeChild(anchor);
    var after = nodes[nodes.length - 1].nextSibling;
    if (!after || after.nodeType !== 1 || after.tagName !== 'P') {
      after = document.createElement('p');
      after.appendChild(document.createElement('br'));
      body.insertBefore(after, nodes[nodes.length - 1].nextSibling);
    }
    var caret = document.createRange();
    caret.setStart(after, 0);
    caret.collapse(true);
    savedRange = caret;
    if (editable()) select(caret);
  }

  function el(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text != null) node.textContent = text;
    return node;
  }

  // ---- tables -------------------------------------------------------------------------------

  function insertTable() {
    var table = document.createElement('table');
    var tbody = document.createElement('tbody');
    for (var row = 0; row < 2; row++) {
      var tr = document.createElement('tr');
      for (var col = 0; col < 2; col++) tr.appendChild(el('td', null, '')).appendChild(document.createElement('br'));
      tbody.appendChild(tr);
    }
    table.appendChild(tbody);
    insertBlocks([table]);
  }

  function currentCell() {
    var selected = body.querySelector('.moji-cell-selected');
    return selected || closestTag(workingRange().startContainer, ['TD', 'TH']);
  }

  function cellIndex(cell) {
    var i = 0;
    for (var c = cell.parentNode.firstElementChild; c && c !== cell; c = c.nextElementSibling) i++;
    return i;
  }

  function emptyCell(tag) {
    var cell = document.createElement(tag || 'td');
    cell.appendChild(document.createElement('br'));
    return cell;
  }

  function tableCommand(name) {
    var cell = currentCell();
    if (!cell) return;
    var row = cell.parentNode;
    var table = closestTag(row, ['TABLE']);
    var rows = table.querySelectorAll('tr');
    var index = cellIndex(cell);
    var i;
    switch (name) {
      case 'tableAddRowBefore':
      case 'tableAddRowAfter':
        var tr = document.createElement('tr');
        for (i = 0; i < row.children.length; i++) tr.appendChild(emptyCell());
        row.parentNode.insertBefore(tr, name === 'tableAddRowBefore' ? row : row.nextSibling);
        break;
      case 'tableDeleteRow':
        if (rows.length > 1) row.parentNode.removeChild(row); else table.parentNode.removeChild(table);
        break;
      case 'tableAddColumnBefore':
      case 'tableAddColumnAfter':
        for (i = 0; i < rows.length; i++) {
          var at = rows[i].children[index];
          rows[i].insertBefore(emptyCell(at ? at.tagName : 'td'), at ? (name === 'tableAddColumnBefore' ? at : at.nextSibling) : null);
        }
        break;
      case 'tableDeleteColumn':
        if (row.children.length <= 1) { table.parentNode.removeChild(table); break; }
        for (i = 0; i < rows.length; i++) if (rows[i].children[index]) rows[i].removeChild(rows[i].children[index]);
        break;
      case 'tableMergeCells':
        var selected = body.querySelectorAll('.moji-cell-selected');
        var others = [];
        if (selected.length > 1) {
          for (i = 1; i < selected.length; i++) if (selected[i].parentNode === selected[0].parentNode) others.push(selected[i]);
          cell = selected[0];
        } else if (cell.nextElementSibling) {
          others.push(cell.nextElementSibling);
        }
        for (i = 0; i < others.length; i++) {
          if (others[i].textContent.replace(/\s+/g, '')) {
            cell.appendChild(document.createTextNode(' '));
            while (others[i].firstChild) cell.appendChild(others[i].firstChild);
          }
          cell.colSpan = (cell.colSpan || 1) + (others[i].colSpan || 1);
          others[i].parentNode.removeChild(others[i]);
        }
        break;
      case 'tableSplitCell':
        while ((cell.colSpan || 1) > 1) {
          cell.colSpan = cell.colSpan - 1;
          row.insertBefore(emptyCell(cell.tagName), cell.nextSibling);
        }
        cell.removeAttribute('colspan');
        break;
      case 'tableToggleHeaderRow':
        var first = rows[0];
        var toHeader = first.children[0] && first.children[0].tagName !== 'TH';
        for (i = first.children.length - 1; i >= 0; i--) renameBlock(first.children[i], toHeader ? 'TH' : 'TD');
        break;
      case 'tableToggleHeaderCell':
        renameBlock(cell, cell.tagName === 'TH' ? 'TD' : 'TH');
        break;
      case 'tableDelete':
      case 'tableDeleteTable':
        table.parentNode.removeChild(table);
        break;
      default:
        return;
    }
    clearCellRange();
  }

  function clearCellRange() {
    var marked = body.querySelectorAll('.moji-cell-selected');
    for (var i = 0; i < marked.length; i++) marked[i].classList.remove('moji-cell-selected');
  }

  var rangeStartCell = null;

  function cellAt(x, y) {
    var target = document.elementFromPoint ? document.elementFromPoint(x, y) : null;
    return target ? closestTag(target, ['TD', 'TH']) : null;
  }

  function beginTableRangeSelectionAt(x, y) {
    if (!editable()) return false;
    var cell = cellAt(x, y);
    clearCellRange();
    rangeStartCell = cell;
    if (!cell) return false;
    cell.classList.add('moji-cell-selected');
    emitSelection();
    return true;
  }

  function extendTableRangeSelectionAt(x, y) {
    var cell = cellAt(x, y);
    if (!rangeStartCell || !cell) return false;
    var table = closestTag(rangeStartCell, ['TABLE']);
    if (closestTag(cell, ['TABLE']) !== table) return false;
    clearCellRange();
    var rows = table.querySelectorAll('tr');
    var r0 = -1, r1 = -1;
    for (var i = 0; i < rows.length; i++) {
      if (rows[i] === rangeStartCell.parentNode) r0 = i;
      if (rows[i] === cell.parentNode) r1 = i;
    }
    var c0 = cellIndex(rangeStartCell), c1 = cellIndex(cell);
    for (i = Math.min(r0, r1); i <= Math.max(r0, r1); i++) {
      for (var c = Math.min(c0, c1); c <= Math.max(c0, c1); c++) {
        if (rows[i].children[c]) rows[i].children[c].classList.add('moji-cell-selected');
      }
    }
    emitSelection();
    return true;
  }

  // ---- commands -----------------------------------------------------------------------------

  function command(name, value) {
    if (!body) return false;
    if (name !== 'unlockSelection' && lockedRange) select(lockedRange);
    switch (name) {
      case 'bold': case 'italic': case 'underline': case 'strike': case 'code':
        toggleInline(INLINE_TAGS[name]); break;
      case 'highlight': setHighlight(value); break;
      case 'textColor': setTextColor(value); break;
      case 'link': setLink(value); lockedRange = null; break;
      case 'clearFormatting': clearFormatting(); break;
      case 'lockSelection': lockedRange = (currentRange() || savedRange || workingRange()).cloneRange(); return true;
      case 'unlockSelection': if (lockedRange) select(lockedRange); lockedRange = null; return true;
      case 'align': align(value); break;
      case 'blockquote': toggleBlock('BLOCKQUOTE'); break;
      case 'codeBlock': toggleBlock('PRE'); break;
      case 'heading': case 'blockStyle': setBlockStyle(value || 'p'); break;
      case 'paragraph': setBlockStyle('p'); break;
      case 'bulletList': case 'orderedList': case 'taskList': toggleList(name); break;
      case 'horizontalRule': insertBlocks([document.createElement('hr')]); break;
      case 'table': if (!currentCell()) insertTable(); break;
      case 'formatPainterCopy': painterFormats = inlineFormatsAt(workingRange().startContainer); break;
      case 'formatPainterApply': if (painterFormats) applyFormats(painterFormats); painterFormats = null; break;
      case 'formatPainterCancel': painterFormats = null; break;
      case 'undo': case 'redo': document.execCommand(name); break;
      default:
        if (name.indexOf('table') === 0) { tableCommand(name); break; }
        safe(function () { var b = bridge(); if (b) b.onError('unknown command: ' + name); });
        return false;
    }
    emitChange();
    emitSelection();
    return true;
  }

  // ---- inserts ------------------------------------------------------------------------------

  var KIND_LABELS = { highlight: '高亮', annotation: '批注', memo: '心得' };

  function insertClipReference(payload) {
    var attrs = typeof payload === 'string' ? JSON.parse(payload) : (payload || {});
    var aside = el('aside', 'clip-reference');
    aside.setAttribute('contenteditable', 'false');
    if (attrs.clipId) aside.setAttribute('data-clip-id', attrs.clipId);
    if (attrs.annotationId) aside.setAttribute('data-annotation-id', attrs.annotationId);
    if (attrs.kind) aside.setAttribute('data-kind', attrs.kind);
    var head = el('div', 'clip-reference-head');
    head.appendChild(el('span', 'clip-reference-kind', KIND_LABELS[attrs.kind] || '剪藏'));
    head.appendChild(el('strong', null, attrs.title || ''));
    aside.appendChild(head);
    if (attrs.text) aside.appendChild(el('blockquote', 'clip-reference-quote', attrs.text));
    if (attrs.comment) aside.appendChild(el('p', 'clip-reference-comment', attrs.comment));
    if (attrs.source || attrs.url) {
      var source = el('div', 'clip-reference-source');
      source.appendChild(el('span', null, attrs.source || attrs.url));
      aside.appendChild(source);
    }
    insertBlocks([aside]);
    emitChange();
    return true;
  }

  function insertQuickNote(content) {
    var box = el('div', 'quick-note');
    var lines = String(content || '').split(/\r?\n/);
    for (var i = 0; i < lines.length; i++) {
      var p = el('p', null, lines[i]);
      if (!lines[i]) p.appendChild(document.createElement('br'));
      box.appendChild(p);
    }
    insertBlocks([box]);
    emitChange();
    return true;
  }

  function insertPlainText(text) {
    if (!body || !text) return false;
    var r = workingRange();
    r.deleteContents();
    var lines = String(text).split(/\r?\n/);
    var frag = document.createDocumentFragment();
    var last = null;
    for (var i = 0; i < lines.length; i++) {
      if (i > 0) frag.appendChild(document.createElement('br'));
      last = document.createTextNode(lines[i]);
      frag.appendChild(last);
    }
    r.insertNode(frag);
    var caret = document.createRange();
    caret.setStartAfter(last);
    caret.collapse(true);
    savedRange = caret;
    if (editable()) select(caret);
    emitChange();
    return true;
  }

  function insertImage(src, alt) {
    if (!body || !src) return false;
    var img = document.createElement('img');
    img.setAttribute('src', src);
    if (alt) img.setAttribute('alt', alt);
    var p = document.createElement('p');
    p.appendChild(img);
    insertBlocks([p]);
    emitChange();
    return true;
  }

  // ---- tags ---------------------------------------------------------------------------------

  function setTagMode(enabled) {
    tagMode = !!enabled;
    if (tagMode) emitTagContext();
  }

  // The "#tag" being typed just before the caret, by offsets in the plain text.
  function emitTagContext() {
    var text = plainText();
    var state = { text: text, token: '', start: 0, end: 0 };
    var r = currentRange();
    if (r && r.collapsed) {
      var before = document.createRange();
      before.selectNodeContents(body);
      before.setEnd(r.startContainer, r.startOffset);
      var head = before.toString();
      var m = /(^|\s)#([^\s#]*)$/.exec(head);
      if (m) {
        state.token = m[2];
        state.end = head.length;
        state.start = head.length - m[2].length - 1;
        var rect = r.getBoundingClientRect ? r.getBoundingClientRect() : null;
        if (rect) state.caret = { left: rect.left, top: rect.top, bottom: rect.bottom };
      }
    }
    var json = JSON.stringify(state);
    safe(function () { var b = bridge(); if (b) b.onTagContext(json); });
  }

  // Text position -> DOM point.
  function pointAt(offset) {
    var walker = document.createTreeWalker(body, 4, null, false);
    var node, seen = 0, last = null;
    while ((node = walker.nextNode())) {
      var length = node.nodeValue.length;
      if (seen + length >= offset) return { node: node, offset: offset - seen };
      seen += length;
      last = node;
    }
    return last ? { node: last, offset: last.nodeValue.length } : { node: body, offset: body.childNodes.length };
  }

  function replaceTag(from, to, tag) {
    if (!body) return false;
    var start = pointAt(from), end = pointAt(to);
    var r = document.createRange();
    r.setStart(start.node, start.offset);
    r.setEnd(end.node, end.offset);
    r.deleteContents();
    var node = document.createTextNode(tag + '\u00a0');
    r.insertNode(node);
    var caret = document.createRange();
    caret.setStartAfter(node);
    caret.collapse(true);
    select(caret);
    emitChange();
    return true;
  }

  function clearSelection() {
    var sel = window.getSelection();
    if (sel) sel.removeAllRanges();
    lockedRange = null;
    clearCellRange();
  }

  // ---- events -------------------------------------------------------------------------------

  function imagesJson(target) {
    var imgs = body.querySelectorAll('img');
    var list = [], index = 0;
    for (var i = 0; i < imgs.length; i++) {
      if (imgs[i] === target) index = list.length;
      list.push({ src: imgs[i].getAttribute('src') || '', alt: imgs[i].getAttribute('alt') || '', title: imgs[i].getAttribute('title') || '', width: imgs[i].naturalWidth || 0, height: imgs[i].naturalHeight || 0 });
    }
    return { json: JSON.stringify(list), index: index };
  }

  function onClick(event) {
    var target = event.target;
    var clip = closest(target, function (e) { return e.classList && e.classList.contains('clip-reference'); });
    if (clip && !editable()) {
      var clipId = clip.getAttribute('data-clip-id');
      if (clipId) safe(function () { bridge().onOpenClip(clipId); });
      event.preventDefault();
      return;
    }
    var link = closestTag(target, ['A']);
    if (link && !editable()) {
      var href = link.getAttribute('href') || '';
      if (/^https?:/i.test(href)) safe(function () { bridge().onOpenExternal(href); });
      event.preventDefault();
      return;
    }
    if (target && target.tagName === 'IMG' && !editable()) {
      var images = imagesJson(target);
      safe(function () { window.MojiImage.onImagesOpen(images.json, images.index); });
      return;
    }
    var task = closestTag(target, ['LI']);
    if (task && task.parentNode.classList.contains('task-list') && editable() && event.offsetX < 0) {
      task.setAttribute('data-checked', task.getAttribute('data-checked') === 'true' ? 'false' : 'true');
      emitChange();
    }
  }

  var selectionTimer = null;

  function init() {
    body = document.body;
    body.addEventListener('input', function () { emitChange(); });
    body.addEventListener('click', onClick);
    body.addEventListener('keyup', function () { emitSelection(); });
    document.addEventListener('selectionchange', function () {
      if (selectionTimer) clearTimeout(selectionTimer);
      selectionTimer = setTimeout(function () { selectionTimer = null; if (currentRange()) emitSelection(); }, 60);
    });
    window.addEventListener('error', function (event) {
      var message = String(event && event.message || 'script error');
      safe(function () { var b = bridge(); if (b) b.onError(message); });
    });
    safe(function () { var b = bridge(); if (b) b.onReady(); });
  }

  window.MojiNoteEditor = {
    command: command,
    setTagMode: setTagMode,
    replaceTag: replaceTag,
    setContent: setContent,
    getHTML: getHTML,
    clearSelection: clearSelection,
    emitSelection: emitSelection,
    insertClipReference: insertClipReference,
    insertQuickNote: insertQuickNote,
    insertPlainText: insertPlainText,
    insertImage: insertImage,
    beginTableRangeSelectionAt: beginTableRangeSelectionAt,
    extendTableRangeSelectionAt: extendTableRangeSelectionAt
  };

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', init);
  else init();
})();
