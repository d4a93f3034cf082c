// The bundled web app: the plainest page that answers every DAP callback the native shell calls,
// each showing what it got.
(function () {
    var log = document.getElementById('log');
    function show(what, value) { log.textContent += what + ': ' + value + '\n'; }

    window.DAP = {
        handleBack: function () { show('back', 'not handled'); return false; },
        openFromNative: function () { show('route', window.AndroidOTA ? AndroidOTA.getLaunchRoute() : ''); },
        toast: function (message, kind) { show(kind, message); },
        biometric: { _resolve: function (ok) { show('biometric', ok); } },
        google: { _resolve: function (json) { show('google', json); } },
        ota: { _onNativeResult: function (result) { show('update', JSON.stringify(result)); } }
    };
    DAP.openFromNative();
})();
