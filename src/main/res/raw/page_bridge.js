// Page side of the bridge that the application exposes as window.bridge, shared by the raw pages.
// Handshake: the loaded page calls bridge.webViewReady(url); the application answers with
// fmMain.initialize(settings), the page calls bridge.onInitializeComplete(url); the application
// answers with fmMain.update(), the page renders and calls bridge.onUpdateComplete(url).
// A page sets fmPage.render to fill itself from the bridge.
var fmPage = {
    render: function () {}
};

// Shows a value in the element with the given id; JSON is shown indented.
function fmShow(id, value) {
    var text = value === null || value === undefined ? '' : String(value);
    try {
        text = JSON.stringify(JSON.parse(text), null, 2);
    } catch (e) {
        // not JSON: shown as it is
    }
    document.getElementById(id).textContent = text;
}

function fmValue(id) {
    return document.getElementById(id).value;
}

function fmRender() {
    try {
        fmPage.render(fmMain.settings);
        fmShow('error', '');
    } catch (e) {
        fmShow('error', e);
    }
}

var fmMain = {
    settings: {},

    initialize: function (settingsJson) {
        fmMain.settings = JSON.parse(settingsJson);
        bridge.onInitializeComplete(location.href);
    },

    update: function () {
        fmRender();
        bridge.onUpdateComplete(location.href);
    },

    // The application calls these when a tab is shown and when Back hits a history key set by
    // bridge.setHistoryKey; these pages set none and need no tab event.
    pageShow: function (page) {},
    onHistoryKeyActivated: function (key) {}
};

var fmAdapter = {
    onProductStateChanged: function () {
        fmRender();
    },

    showErrorDialog: function (title, message) {
        fmShow('error', title + ': ' + message);
    }
};

// A screen whose own methods are the page's bridge (the settings screen) has no handshake: the
// page takes the settings from it and renders at once.
window.addEventListener('load', function () {
    if (bridge.webViewReady) {
        bridge.webViewReady(location.href);
    } else {
        fmMain.settings = JSON.parse(bridge.getSettings());
        fmRender();
    }
});
