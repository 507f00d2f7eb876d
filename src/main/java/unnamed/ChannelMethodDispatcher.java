/*
 * Serves five channel calls against one UrlLauncherApi backend, choosing the call by kind: 0
 * checks whether a URL can be viewed, 1 starts an external view intent, 2 opens the URL in the
 * app, 3 reports in-app browser support, and any other kind broadcasts a close action. Each branch
 * casts target to EngineState and builds one result list, which it passes to reply.reply. A
 * success value is wrapped by CollectionUtils.wrapResult. A Throwable raised inside a branch's try
 * block becomes a three-item error list and does not escape.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * 方法分发器
 */
public final class ChannelMethodDispatcher implements ChannelMethodHandler {

    /**
     * handler 类型标识
     */
    public final int kind;

    /**
     * 目标对象
     */
    public final UrlLauncherApi target;

    /**
     * kind picks the branch in onMessage; any value outside 0 to 3 falls to the default
     * close-broadcast branch.
     */
    public ChannelMethodDispatcher(UrlLauncherApi backend, int kind) {
        this.kind = kind;
        target = backend;
    }

    /**
     * arguments is read as a List for kinds 0 to 2 and is ignored for kind 3 and the default.
     */
    @Override
    public final void onMessage(Object arguments, CoreController reply) {
        // Holds either a success list from wrapResult or an error list of code, message and
        // details.
        List result;
        switch (kind) {
            case 0 -> {
                // Only the first element, the URL, is read. The cast happens before the try, so an
                // argument of the wrong type throws instead of becoming an error list.
                String url = (String) ((List) arguments).get(0);
                try {
                    EngineState backend = (EngineState) target;
                    // 解析成 Uri（URL）
                    Uri uri = Uri.parse(url);
                    // 创建意图（Intent），以在用户界面执行操作
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(uri);
                    // 判断是否有合适的 Activity （例如ACTION_VIEW）
                    ComponentName name = browserIntent.resolveActivity(backend.contextHolder.context.getPackageManager());
                    String componentName = null;
                    if (name != null) {
                        componentName = name.toShortString();
                    }
                    // The result is true only when a handler resolved and it is not the platform
                    // fallback; a null name and the name
                    // {com.android.fallback/com.android.fallback.Fallback} both give false.
                    result = CollectionUtils.wrapResult(componentName != null ? !"{com.android.fallback/com.android.fallback.Fallback}".equals(componentName) : false);
                } catch (Throwable e) {
                    // A ChannelError supplies its own code and message, and the details slot stays
                    // null.
                    if (e instanceof ChannelError notAvailableException) {
                        String code = notAvailableException.code;
                        String message = notAvailableException.errorMessage;
                        result = ListFactory.listOf(new Object[]{code, message, null});
                    } else {
                        // Any other Throwable is reported as its simple class name, its toString
                        // text, and one string joining the cause with the full stack trace.
                        String type = e.getClass().getSimpleName();
                        String message = e.toString();
                        Throwable cause = e.getCause();
                        String err = Log.getStackTraceString(e);
                        result = ListFactory.listOf(new String[]{type, message, ("Cause: " + cause + ", Stacktrace: " + err)});
                    }
                }
                reply.reply(result);
            }
            case 1 -> {
                List args = (List) arguments;
                String uri = (String) args.get(0);
                // args[1] is a header map that becomes a Bundle under Browser.EXTRA_HEADERS.
                // args[2] is unboxed, so a null there throws before the try.
                Map headersList = (Map) args.get(1);
                boolean requireNonBrowser = (Boolean) args.get(2);
                try {
                    EngineState backend = (EngineState) target;
                    // Without an attached activity nothing can start the intent, so a ChannelError
                    // is thrown and reported as an error list.
                    if (backend.activity == null) {
                        throw new ChannelError();
                    }
                    final Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(uri))
                            .putExtra(Browser.EXTRA_HEADERS, EngineState.headersToBundle(headersList));
                    // FLAG_ACTIVITY_REQUIRE_NON_BROWSER exists only from Android R (API 30), so on
                    // older devices the flag is left off even when it is requested.
                    if (requireNonBrowser && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                    }
                    boolean launched = true;
                    // A missing handler is not an error: ActivityNotFoundException only turns the
                    // result into false.
                    try {
                        backend.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        launched = false;
                    }
                    result = CollectionUtils.wrapResult(launched);
                } catch (Throwable e) {
                    if (e instanceof ChannelError notAvailableException) {
                        String code = notAvailableException.code;
                        String message = notAvailableException.errorMessage;
                        result = ListFactory.listOf(new Object[]{code, message, null});
                    } else {
                        String type = e.getClass().getSimpleName();
                        String message = e.toString();
                        Throwable cause = e.getCause();
                        String err = Log.getStackTraceString(e);
                        result = ListFactory.listOf(new String[]{type, message, ("Cause: " + cause + ", Stacktrace: " + err)});
                    }
                }
                reply.reply(result);
            }
            case 2 -> {
                List args = (List) arguments;
                String uri = (String) args.get(0);
                boolean allowCustomTab = (Boolean) args.get(1);
                // args[2] and args[3] must already be WebViewOptions and BrowserOptions objects,
                // and they are passed straight to openUrlInApp.
                WebViewOptions webViewOptions = (WebViewOptions) args.get(2);
                BrowserOptions browserOptions = (BrowserOptions) args.get(3);
                try {
                    result = CollectionUtils.wrapResult(((EngineState) target).openUrlInApp(uri, allowCustomTab, webViewOptions, browserOptions));
                } catch (Throwable e) {
                    if (e instanceof ChannelError notAvailableException) {
                        String code = notAvailableException.code;
                        String message = notAvailableException.errorMessage;
                        result = ListFactory.listOf(new Object[]{code, message, null});
                    } else {
                        String type = e.getClass().getSimpleName();
                        String message = e.toString();
                        Throwable cause = e.getCause();
                        String err = Log.getStackTraceString(e);
                        result = ListFactory.listOf(new String[]{type, message, ("Cause: " + cause + ", Stacktrace: " + err)});
                    }
                }
                reply.reply(result);
            }
            case 3 -> {
                try {
                    // Takes no arguments; the backend's boolean becomes the success value.
                    result = CollectionUtils.wrapResult(((EngineState) target).supportsInAppBrowser());
                } catch (Throwable e) {
                    if (e instanceof ChannelError notAvailableException) {
                        String res = notAvailableException.code;
                        String err = notAvailableException.errorMessage;

                        result = ListFactory.listOf(new Object[]{res, err, null});
                    } else {
                        String res = e.getClass().getSimpleName();
                        String err = e.toString();
                        Throwable cause = e.getCause();
                        String stack = Log.getStackTraceString(e);
                        result = ListFactory.listOf(new String[]{res, err, ("Cause: " + cause + ", Stacktrace: " + stack)});
                    }
                }
                reply.reply(result);
            }
            default -> {
                try {
                    ((EngineState) target).context
                            .sendBroadcast(new Intent("close action"));
                    // Sends an Intent with the action "close action" through the backend context.
                    // wrapResult(null) then reports success with no value.
                    result = CollectionUtils.wrapResult(null);
                } catch (Throwable e) {
                    if (e instanceof ChannelError notAvailableException) {
                        String res = notAvailableException.code;
                        String err = notAvailableException.errorMessage;

                        result = ListFactory.listOf(new Object[]{res, err, null});
                    } else {
                        String res = e.getClass().getSimpleName();
                        String err = e.toString();
                        Throwable cause = e.getCause();
                        String stack = Log.getStackTraceString(e);
                        result = ListFactory.listOf(new String[]{res, err, ("Cause: " + cause + ", Stacktrace: " + stack)});
                    }
                }
                reply.reply(result);
            }
        }
    }
}
