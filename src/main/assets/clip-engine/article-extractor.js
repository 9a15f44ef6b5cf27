/*
 * Article engine: window.MojiArticleExtractor.extract(html, url) parses a page's HTML, picks its
 * main article element, reads the usual meta tags and returns a JSON string with the article, or
 * with an "error" when the page holds no article. Plain ES5 so every WebView can run it.
 */
(function (global) {
  'use strict';

  // Class or id names that mark an article body (the same words the app's page probe looks for).
  var CONTENT_MARKERS = /article_content|article-detail|article\.article|RichText|PostContent|zhuanlan|content\.article|main-content|entry-content|post-content|article-body|article__content|hb-bbs-link__content|hb-article|post__content|feed-detail|message-image-group|rich_media_content|js_content|js_image_content|img_list|picture_page_info_list|tap-rich-content|topic-richtext|moment-page__content|dtlanding|jsonData|blog-content-box|context6|noteData|noteDetailMap|prose|mdx-content|markdown-body|vp-doc|theme-doc-markdown|doc-content|md-content|article-content/i;
  // Searched in this order; within one selector the element with the most text wins.
  var CONTENT_SELECTORS = ['[itemprop="articleBody"]', 'article', '[class]', '[id]', '[role="main"]', 'main'];
  var REMOVED = 'script, style, noscript, template, iframe, frame, object, embed, form, button, input, select, textarea, nav, aside, svg, canvas, link, meta, source';
  var STRUCTURE = 'p, h1, h2, h3, h4, h5, h6, li, blockquote, pre, img, figure, table, br';
  var SHORT_TEXT = 200;

  function parse(html) {
    if (typeof DOMParser !== 'undefined') {
      try {
        var parsed = new DOMParser().parseFromString(html, 'text/html');
        if (parsed && parsed.documentElement) return parsed;
      } catch (ignored) { }
    }
    var doc = document.implementation.createHTMLDocument('');
    doc.documentElement.innerHTML = html;
    return doc;
  }

  function clean(text) {
    return String(text || '').replace(/\s+/g, ' ').replace(/^ | $/g, '');
  }

  function textOf(node) {
    return clean(node ? node.textContent : '');
  }

  function resolve(value, base) {
    value = clean(value);
    if (!value) return null;
    if (/^(data|blob|javascript|mailto|tel):/i.test(value)) return value;
    try {
      return new URL(value, base).href;
    } catch (ignored) { }
    var origin = (/^[a-z][a-z0-9+.-]*:\/\/[^\/?#]*/i.exec(base) || [''])[0];
    if (/^[a-z][a-z0-9+.-]*:/i.test(value)) return value;
    if (value.indexOf('//') === 0) return base.split(':')[0] + ':' + value;
    if (value.charAt(0) === '/') return origin + value;
    var directory = base.split(/[?#]/)[0];
    return directory.substring(0, directory.lastIndexOf('/') + 1) + value;
  }

  function meta(doc, names) {
    for (var i = 0; i < names.length; i++) {
      var node = doc.querySelector('meta[property="' + names[i] + '"], meta[name="' + names[i] + '"], meta[itemprop="' + names[i] + '"]');
      var value = node && clean(node.getAttribute('content'));
      if (value) return value;
    }
    return null;
  }

  function linkHref(doc, selector, base) {
    var node = doc.querySelector(selector);
    return node ? resolve(node.getAttribute('href'), base) : null;
  }

  function findArticle(doc) {
    for (var i = 0; i < CONTENT_SELECTORS.length; i++) {
      var nodes = doc.body ? doc.body.querySelectorAll(CONTENT_SELECTORS[i]) : [];
      var best = null;
      var bestLength = 0;
      for (var j = 0; j < nodes.length; j++) {
        var node = nodes[j];
        var marked = CONTENT_SELECTORS[i] === '[class]' ? CONTENT_MARKERS.test(node.getAttribute('class'))
          : CONTENT_SELECTORS[i] === '[id]' ? CONTENT_MARKERS.test(node.getAttribute('id')) : true;
        if (!marked) continue;
        var length = textOf(node).length;
        if (length > bestLength || (length === bestLength && !best && node.querySelector('img'))) {
          best = node;
          bestLength = length;
        }
      }
      if (best) return best;
    }
    return null;
  }

  function prepareContent(article, base) {
    var content = article.cloneNode(true);
    var removed = content.querySelectorAll(REMOVED);
    for (var i = removed.length - 1; i >= 0; i--) {
      if (removed[i].parentNode) removed[i].parentNode.removeChild(removed[i]);
    }
    var all = content.querySelectorAll('*');
    for (var j = 0; j < all.length; j++) {
      var node = all[j];
      for (var k = node.attributes.length - 1; k >= 0; k--) {
        if (/^on/i.test(node.attributes[k].name)) node.removeAttribute(node.attributes[k].name);
      }
      var tag = node.tagName.toLowerCase();
      if (tag === 'img') {
        var source = node.getAttribute('data-src') || node.getAttribute('data-original') || node.getAttribute('src');
        var absolute = resolve(source, base);
        if (absolute) node.setAttribute('src', absolute); else node.removeAttribute('src');
        node.removeAttribute('srcset');
        node.removeAttribute('sizes');
      } else if (tag === 'a' && node.getAttribute('href')) {
        var href = node.getAttribute('href');
        if (href.charAt(0) !== '#') node.setAttribute('href', resolve(href, base));
        if (/^javascript:/i.test(node.getAttribute('href'))) node.removeAttribute('href');
      }
    }
    return content;
  }

  function publishedAt(doc) {
    var value = meta(doc, ['article:published_time', 'datePublished', 'pubdate', 'publishdate', 'date']);
    if (!value) {
      var time = doc.querySelector('time[datetime]');
      value = time && time.getAttribute('datetime');
    }
    var parsed = value ? Date.parse(value) : NaN;
    return isNaN(parsed) ? null : parsed;
  }

  function favicons(doc, base) {
    var result = [];
    var links = doc.querySelectorAll('link[rel][href]');
    for (var i = 0; i < links.length; i++) {
      if (/(^|\s)(icon|apple-touch-icon)(\s|$)/i.test(links[i].getAttribute('rel'))) {
        var href = resolve(links[i].getAttribute('href'), base);
        if (href && result.indexOf(href) < 0) result.push(href);
      }
    }
    return result;
  }

  function extract(html, url) {
    try {
      var doc = parse(String(html || ''));
      var base = linkHref(doc, 'base[href]', url) || url;
      var article = findArticle(doc);
      if (!article || !textOf(article) && !article.querySelector('img')) {
        return JSON.stringify({ error: '未识别到文章正文' });
      }
      var content = prepareContent(article, base);
      var text = textOf(content);
      var images = content.querySelectorAll('img[src]');
      var heading = article.querySelector('h1') || doc.querySelector('h1');
      var title = meta(doc, ['og:title', 'twitter:title']) || textOf(heading) || clean(doc.title);
      var authorNode = doc.querySelector('[rel="author"], [itemprop="author"], .author');
      var warnings = [];
      if (text.length < SHORT_TEXT) warnings.push('正文较短，可能未完整加载');
      if (!content.querySelector(STRUCTURE)) warnings.push('正文缺少可识别的内容结构');
      var icons = favicons(doc, base);
      var cover = meta(doc, ['og:image', 'twitter:image', 'image']);
      return JSON.stringify({
        title: title,
        content: content.innerHTML,
        excerpt: meta(doc, ['og:description', 'description', 'twitter:description']) || text.substring(0, 260),
        author: meta(doc, ['author', 'article:author']) || textOf(authorNode) || null,
        cover: cover ? resolve(cover, base) : (images.length ? images[0].getAttribute('src') : null),
        favicon: icons.length ? icons[0] : null,
        faviconCandidates: icons,
        canonicalUrl: linkHref(doc, 'link[rel="canonical"]', base) || (meta(doc, ['og:url']) ? resolve(meta(doc, ['og:url']), base) : null),
        siteName: meta(doc, ['og:site_name', 'application-name']),
        language: clean(doc.documentElement.getAttribute('lang')) || meta(doc, ['og:locale', 'language']),
        publishedAt: publishedAt(doc),
        contentKind: 'article',
        captureReport: {
          status: warnings.length ? 'partial' : 'complete',
          capturedAt: new Date().getTime(),
          textLength: text.length,
          totalImages: images.length,
          savedImages: 0,
          failedImages: 0,
          warnings: warnings
        }
      });
    } catch (error) {
      return JSON.stringify({ error: '正文引擎出错：' + (error && error.message ? error.message : String(error)) });
    }
  }

  global.MojiArticleExtractor = { extract: extract };
})(window);
