/*
 * Two string constants carry a stylesheet and a self-invoking script that control animated SVGs in
 * an HTML document. The script picks top-level SVGs that contain animate, animateTransform or set
 * elements. It wraps each one in a frame div and starts it frozen. An IntersectionObserver and the
 * visibilitychange event both lead to one batched refresh. That refresh plays at most one visible
 * auto-play SVG, ranked by the larger intersection ratio and then the nearer top edge. Manual SVGs
 * play only after their toggle button is pressed. The script puts refresh and dispose on
 * window.MojiArticleSvgRuntime, and running it again disposes the earlier instance first.
 */
package com.dorralin.moji.ui

/**
 * The class names here must match the ones the script assigns: moji-article-svg on each animated
 * SVG, moji-article-svg-frame on its wrapper div and moji-article-svg-toggle on the button. The
 * frame is position:relative with fit-content width, so the absolutely positioned toggle sits 9px
 * from the image's bottom-right corner rather than the page's. A framed SVG drops its own 1.6em
 * margin because the frame already carries it. The script also sets the frame's layout inline, so
 * the framing still holds if this stylesheet is missing.
 */
internal const val ARTICLE_SVG_RUNTIME_CSS = """
svg.moji-article-svg{display:block;max-width:100%;height:auto;margin:1.6em auto;border-radius:8px}
.moji-article-svg-frame{position:relative;display:block;width:fit-content;max-width:100%;margin:1.6em auto}
.moji-article-svg-frame>svg.moji-article-svg{width:100%;height:auto;margin:0 auto}
.moji-article-svg-toggle{position:absolute;right:9px;bottom:9px;z-index:2;min-height:30px;padding:0 10px;border:1px solid rgba(49,91,78,.22);border-radius:999px;background:rgba(255,255,255,.94);box-shadow:0 4px 14px rgba(32,41,37,.14);color:#315b4e;font:600 12px/1 sans-serif;cursor:pointer}
.moji-article-svg-toggle:active{transform:scale(.98)}
"""

/**
 * A frozen SVG is paused and its animation nodes are removed. start puts each node back before its
 * recorded next sibling, or appends it when that sibling is gone or has moved, and then rewinds
 * the SVG to time zero. Every SVG switches to manual toggles when reduced motion is preferred or
 * the page holds more than 64 animation elements in total. For example, three SVGs with 30 each
 * give 90, which forces manual mode. scheduleRefresh keeps only one pending frame or 16 ms
 * timeout, so a burst of observer callbacks costs a single refreshPlayback. Without
 * IntersectionObserver, visible stays false and nothing plays. dispose reattaches every animation
 * but leaves it paused.
 */
internal const val ARTICLE_SVG_RUNTIME_SCRIPT = """
(function () {
  if (window.MojiArticleSvgRuntime && window.MojiArticleSvgRuntime.dispose) {
    window.MojiArticleSvgRuntime.dispose();
  }
  var animationSelector = 'animate, animateTransform, set';
  var maxAutoplayAnimations = 64;
  var maxConcurrentAutoplay = 1;
  var reducedMotion = false;
  try {
    reducedMotion = !!(window.matchMedia && window.matchMedia('(prefers-reduced-motion: reduce)').matches);
  } catch (error) {}
  var candidates = [];
  var svgs = document.querySelectorAll('svg');
  for (var i = 0; i < svgs.length; i++) {
    var svg = svgs[i];
    if (svg.parentElement && svg.parentElement.closest && svg.parentElement.closest('svg')) continue;
    if (!svg.querySelector(animationSelector)) continue;
    candidates.push(svg);
  }
  if (!candidates.length) return;
  var totalAnimations = 0;
  for (var t = 0; t < candidates.length; t++) {
    totalAnimations += candidates[t].querySelectorAll(animationSelector).length;
  }
  var forceManual = reducedMotion || totalAnimations > maxAutoplayAnimations;

  function callSvg(svg, method, value) {
    if (!svg || typeof svg[method] !== 'function') return false;
    try {
      if (method === 'setCurrentTime') svg.setCurrentTime(Number(value) || 0);
      else svg[method]();
      return true;
    } catch (error) {
      return false;
    }
  }

  function collectAnimations(svg) {
    var nodes = svg.querySelectorAll(animationSelector);
    var result = [];
    for (var n = 0; n < nodes.length; n++) {
      result.push({ node: nodes[n], parent: nodes[n].parentNode, next: nodes[n].nextSibling });
    }
    return result;
  }

  function ensureFrame(svg) {
    if (svg.parentElement && svg.parentElement.classList.contains('moji-article-svg-frame')) {
      return svg.parentElement;
    }
    var frame = document.createElement('div');
    frame.className = 'moji-article-svg-frame';
    frame.style.position = 'relative';
    frame.style.display = 'block';
    frame.style.width = 'fit-content';
    frame.style.maxWidth = '100%';
    frame.style.margin = '1.6em auto';
    if (svg.parentNode) svg.parentNode.insertBefore(frame, svg);
    frame.appendChild(svg);
    return frame;
  }

  var states = [];
  var statesBySvg = [];
  for (var c = 0; c < candidates.length; c++) {
    var candidate = candidates[c];
    candidate.classList.add('moji-article-svg');
    candidate.style.display = 'block';
    candidate.style.width = '100%';
    candidate.style.maxWidth = '100%';
    candidate.style.height = 'auto';
    var manual = forceManual;
    var state = {
      svg: candidate,
      frame: ensureFrame(candidate),
      manual: manual,
      userPlaying: false,
      visible: false,
      playing: false,
      ratio: 0,
      top: 0,
      toggle: null,
      animations: collectAnimations(candidate),
      attached: true
    };
    callSvg(candidate, 'setCurrentTime', 0);
    callSvg(candidate, 'pauseAnimations');
    freeze(state);
    states.push(state);
    statesBySvg.push({ svg: candidate, state: state });
  }

  function stateFor(svg) {
    for (var s = 0; s < statesBySvg.length; s++) {
      if (statesBySvg[s].svg === svg) return statesBySvg[s].state;
    }
    return null;
  }

  function freeze(state) {
    callSvg(state.svg, 'pauseAnimations');
    if (!state.attached) return;
    for (var a = 0; a < state.animations.length; a++) {
      var animation = state.animations[a];
      if (animation.node.parentNode) animation.node.parentNode.removeChild(animation.node);
    }
    state.attached = false;
  }

  function start(state) {
    if (!state.attached) {
      for (var a = 0; a < state.animations.length; a++) {
        var animation = state.animations[a];
        var anchor = animation.next && animation.next.parentNode === animation.parent ? animation.next : null;
        animation.parent.insertBefore(animation.node, anchor);
      }
      state.attached = state.animations.length > 0;
      callSvg(state.svg, 'setCurrentTime', 0);
    }
    return callSvg(state.svg, 'unpauseAnimations');
  }

  function syncToggle(state) {
    if (!state.toggle) return;
    state.toggle.setAttribute('aria-pressed', state.userPlaying ? 'true' : 'false');
    state.toggle.setAttribute('aria-label', state.userPlaying ? '暂停此处的动态图' : '播放此处的动态图');
    state.toggle.textContent = state.userPlaying ? '暂停动态图' : '播放动态图';
  }

  function addToggle(state) {
    var button = document.createElement('button');
    button.type = 'button';
    button.className = 'moji-article-svg-toggle';
    button.addEventListener('click', function (event) {
      event.preventDefault();
      event.stopPropagation();
      state.userPlaying = !state.userPlaying;
      if (!state.userPlaying) freeze(state);
      syncToggle(state);
      scheduleRefresh();
    });
    state.toggle = button;
    state.frame.appendChild(button);
    syncToggle(state);
  }

  for (var m = 0; m < states.length; m++) {
    if (states[m].manual) addToggle(states[m]);
  }

  var refreshHandle = null;
  function scheduleRefresh() {
    if (refreshHandle !== null) return;
    if (window.requestAnimationFrame) {
      refreshHandle = window.requestAnimationFrame(refreshPlayback);
    } else {
      refreshHandle = window.setTimeout(refreshPlayback, 16);
    }
  }

  function refreshPlayback() {
    refreshHandle = null;
    if (document.hidden) {
      for (var h = 0; h < states.length; h++) {
        freeze(states[h]);
        states[h].playing = false;
      }
      return;
    }
    var eligible = [];
    for (var e = 0; e < states.length; e++) {
      var candidate = states[e];
      if (!candidate.manual && candidate.visible) eligible.push(candidate);
    }
    eligible.sort(function (left, right) {
      return right.ratio - left.ratio || left.top - right.top;
    });
    var active = eligible.slice(0, maxConcurrentAutoplay);
    for (var p = 0; p < states.length; p++) {
      var state = states[p];
      var shouldPlay = state.visible && (state.manual ? state.userPlaying : active.indexOf(state) >= 0);
      if (shouldPlay) {
        if (!state.playing) state.playing = start(state);
      } else {
        freeze(state);
        state.playing = false;
      }
    }
  }

  var observer = null;
  if (typeof window.IntersectionObserver === 'function') {
    observer = new IntersectionObserver(function (entries) {
      for (var e = 0; e < entries.length; e++) {
        var state = stateFor(entries[e].target);
        if (!state) continue;
        state.visible = entries[e].isIntersecting;
        state.ratio = entries[e].intersectionRatio;
        state.top = entries[e].boundingClientRect ? entries[e].boundingClientRect.top : 0;
      }
      scheduleRefresh();
    }, { rootMargin: '180px 0px', threshold: [0, 0.01, 0.25, 0.5] });
    for (var o = 0; o < states.length; o++) observer.observe(states[o].svg);
  }

  function onVisibilityChange() { scheduleRefresh(); }
  document.addEventListener('visibilitychange', onVisibilityChange);

  window.MojiArticleSvgRuntime = {
    refresh: scheduleRefresh,
    dispose: function () {
      if (observer) observer.disconnect();
      document.removeEventListener('visibilitychange', onVisibilityChange);
      if (refreshHandle !== null) {
        if (window.cancelAnimationFrame) window.cancelAnimationFrame(refreshHandle);
        else window.clearTimeout(refreshHandle);
        refreshHandle = null;
      }
      for (var d = 0; d < states.length; d++) {
        if (!states[d].attached) start(states[d]);
        callSvg(states[d].svg, 'pauseAnimations');
        states[d].playing = false;
        if (states[d].toggle && states[d].toggle.parentNode) states[d].toggle.parentNode.removeChild(states[d].toggle);
        states[d].toggle = null;
      }
    }
  };
})();
"""
