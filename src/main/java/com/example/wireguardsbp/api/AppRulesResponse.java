/*
 * Package list from api/app-rules, which is empty rather than null when the reply omits it.
 */
package com.example.wireguardsbp.api;

import java.util.ArrayList;
import java.util.List;

public class AppRulesResponse {
    public List<String> packages = new ArrayList<>();
}
