// Placeholder script of the bundled content: tells the engine the page is up.
if (window.GCS) window.GCS._postMessage('page_ready');
