/*
 * Background step that decides the notification content for a rule that passed its limits, then
 * posts NotifyUserTask to the main looper. A rule with a server notification URL template asks the
 * server. By default this is a Volley request that carries the manager's attributes as headers and
 * waits on the callback's latch; otherwise it is the manager's synchronous notifyServer. A
 * suppressed server answer ends the run without a notification, and rules without a template use
 * their own action. Placeholders are filled in both the server URL and the notification's links.
 */
package com.elderex.sdk.implementation;

import android.os.Handler;

import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.RequestSpec;
import com.elderex.sdk.obfuscated.VolleyRequester;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class RuleActionRunnable implements Runnable {

    final ElderexArea area;
    final ElderexRule rule;
    final ElderexEvent event;

    RuleActionRunnable(ElderexArea area, ElderexRule rule, ElderexEvent event) {
        this.area = area;
        this.rule = rule;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            AreaManager manager = area.getManager();

            ElderexArea.RuleOutcome outcome = null;
            if (rule.action().hasServerNotificationUrlTemplate()) {
                if (manager.getBooleanPreference("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED", true)) {
                    String urlString = area.replaceUrlPlaceholders(rule.action().serverNotificationUrlTemplate(), event);
                    VolleyRequester volleyRequester = new VolleyRequester(area.getManager().getContext());

                    ElderexArea.ServerNotificationCallback callback = new ElderexArea.ServerNotificationCallback(area, rule);
                    RequestSpec requestSpec = new RequestSpec(urlString, callback);
                    Map<String, String> attributesMap = area.getManager().attributes;
                    if (attributesMap != null) {
                        for (Map.Entry<String, String> entry : attributesMap.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            // Pairs with a null or empty key or value are skipped, and the header
                            // map is created only when a pair is kept.
                            if (key != null && !key.equals("") && value != null && !value.equals("")) {
                                if (requestSpec.headers == null)
                                    requestSpec.headers = new HashMap<String, String>();

                                requestSpec.headers.put(key, value);
                            }
                        }
                    }
                    volleyRequester.sendRequest(requestSpec);
                    // The reply comes on the main looper: wait here for the callback's decision.
                    callback.done.await();
                    // Set by the callback before it counts down; a request error yields a
                    // suppressed outcome.
                    outcome = callback.outcome;
                } else {
                    URL serverUrl = new URL(area.replaceUrlPlaceholders(rule.action().serverNotificationUrlTemplate(), event));

                    // False from the manager gives a suppressed outcome; true uses the rule's own
                    // outcome.
                    if (!area.getManager().notifyServer(serverUrl, area, rule))
                        outcome = new ElderexArea.RuleOutcome();
                    else
                        outcome = ElderexArea.buildRuleOutcome(rule);
                }

                // Only server-backed rules stop on suppression; an immediate rule whose payload
                // lacks alertBody still reaches NotifyUserTask.
                if (outcome != null && outcome.suppressed)
                    return;
            }
            else // Immediate
                outcome = ElderexArea.buildRuleOutcome(rule);

            if (outcome != null) {
                ElderexNotification notification = event.notification();

                notification.setTitle(outcome.title);
                notification.setShortText(outcome.shortText);
                notification.setPayload(outcome.payload);
                notification.setBigIconUrl(outcome.bigIconUrl);
                // Templates are filled with this event's data now; a null template stays null.
                notification.setWebPageUrl(area.replaceUrlPlaceholders(outcome.webPageUrl, event));
                notification.setPassbookUrl(area.replaceUrlPlaceholders(outcome.passbookUrl, event));
                notification.setDeepLinkUrl(area.replaceUrlPlaceholders(outcome.deepLinkUrl, event));
            }

            Handler mainThreadHandler = new Handler(area.getManager().getContext().getMainLooper());
            mainThreadHandler.post(new NotifyUserTask(this));

        } catch (Exception e) {
            // Any failure is printed, and then no NotifyUserTask is posted for this event.
            e.printStackTrace();
        }
    }
}
