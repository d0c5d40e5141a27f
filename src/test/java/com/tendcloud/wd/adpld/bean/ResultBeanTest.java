/*
 * Checks that Gson maps the server's JSON keys onto ResultBean and AdBean, whose getters use other
 * names, so renaming a serialized field name would fail here.
 */
package com.tendcloud.wd.adpld.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

public class ResultBeanTest {

    @Test
    public void gsonFillsEveryField() {
        // The keys differ from the getters: description feeds getDesc, exec_type feeds
        // getLandingType, exec_url feeds getLandingUrl and img_url feeds getImgUrl.
        String json = "{\"code\":200,\"error\":\"none\",\"data\":{\"id\":7,\"title\":\"Game\","
                + "\"description\":\"A game\",\"img_url\":\"http://127.0.0.1/a.png\","
                + "\"exec_type\":2,\"exec_url\":\"http://127.0.0.1/land.html\"}}";
        ResultBean<AdBean> result = new Gson().fromJson(json,
                new TypeToken<ResultBean<AdBean>>() {}.getType());

        assertEquals(200, result.getCode());
        assertEquals("none", result.getError());
        AdBean ad = result.getData();
        assertEquals(7, ad.getId());
        assertEquals("Game", ad.getTitle());
        assertEquals("A game", ad.getDesc());
        assertEquals("http://127.0.0.1/a.png", ad.getImgUrl());
        assertEquals(2, ad.getLandingType());
        assertEquals("http://127.0.0.1/land.html", ad.getLandingUrl());
        // Pins the toString format, which names each field with its m prefix and quotes string
        // values.
        assertTrue(result.toString().contains("mLandingUrl='http://127.0.0.1/land.html'"));
    }
}
