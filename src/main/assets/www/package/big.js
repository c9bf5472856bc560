document.addEventListener('DOMContentLoaded', function () {
    document.getElementById('ver').textContent = 'VersionNum ' + config.VersionNum + ', CodeVer ' + config.CodeVer;
});
