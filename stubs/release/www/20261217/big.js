/* page script of code version 20261217 */
window.PAGE_CODE_VER = '20261217';
