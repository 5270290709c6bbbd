package com.elretor.bfbzapp.callback;

/**
 * 网页加载出错的回调标记，由显示网页的页面实现
 */
public interface IWebViewError {
}
