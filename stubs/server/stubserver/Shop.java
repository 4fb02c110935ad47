// Stand-in for the shop's own server behind m.shop-api.example/app/ (getdata, getdatauser, getdataseller) and the outside
// services it leans on (Taobao suggestions, WeChat and Weibo log-in, the outside shop site): in-memory state from shop-data.json.
package stubserver;

import com.google.gson.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

class Shop {
    static final String DATA = "stubs/server/shop-data.json";
    static final String PIC = "https://p.picservice.example/img/";
    static final long HOUR = 3600_000L;
    static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Set<String> PUBLIC = Set.of("LoginIn", "LoginOther", "LoginOtherRandSend", "LoginOtherRandCheck",
            "RegCheckAccount", "RegPhoneSend", "RegPhoneCheck", "RegUserName", "GetForgetCheck1", "GetForgetCheck2",
            "GetForgetCheck3", "GetAd0", "GetProductJxj", "GetPeopleCountQg", "GetProductFl", "GetProductTk",
            "GetProductClass", "GetProductClassInfo", "GetProduct", "GetQuetions");
    static final Set<String> HIDDEN = Set.of("Pass", "Answers", "Binds", "SignDay");
    static final String USER = "{UserPicUrl:'',UserNick:'',UserSex:'保密',UserBorn:'1990-01-01 00:00:00',UserQQ:'',UserEmail:'',"
            + "UserPhone:'',ReMoneyZfb:'',ReMoneyBank:'',LastLoginTime:'',LastLoginAddress:'',LoginTime:'',LoginAddress:'',"
            + "Question:'',UserGradeTime:'',SerEndTime:'',IsLockEmail:0,IsLockPhone:0,IsLockZfb:0,IsLockBank:0,IsLockPass:1,"
            + "IsLockQuestion:0,IsPushReferrer:0,UserGrade:-1,YhCostCent:0,YhLineCount:0,YhMaxView:0,DeviceSound:1,UserSave:0,"
            + "UserInterval:0,UserCredit:0,UserCreditUsed:0,RewardIntegral:0,RewardMoney1:0,RewardMoney2:0,Answers:[],Binds:[]}";
    static final String PRODUCT = "{ClassId:'',Url:'',ProductId:'',ShopId:'',ShopName:'',ShopStyle:0,Title:'',PicUrl:'',"
            + "OtherPic:'',Description:'',Price:0,ActPrice:0,ProPushStyle:1,Count:0,Reward:0,CountLeft:0,CountSuccess:0,"
            + "RewardBack:0,CountBack:0,CountLeftBack:0,CountSuccessBack:0,CountZero:0,RequirementList:'',RequirementStyle:0,"
            + "RewardCheckStyle:0,ShopWeixin:'',SearchStyle:0,SearchInfo:'',Status:'0',IsOnSale:0,SerProductCheck:0,"
            + "IsProCleared:0,ProClearTime:'',AddTime:'',RefleshTimeOk:'0',RefleshTimeRate:'0',RefleshAt:0,SerDeposit:0,"
            + "SerDepositSuccess:0,SerDepositLeft:0,OneServiceFee:1,ServiceFee:0,ServiceFeeSuccess:0,ServiceFeeLeft:0,"
            + "ServiceReflesh:1,OneMoneyFee:0,MoneyFee:0,MoneyFeeSuccess:0,MoneyFeeLeft:0,QuanUrl:'',CommentCount:0,Closed:0}";

    final Map<String, List<JsonObject>> t = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(), codes = new HashMap<>(), wxTokens = new HashMap<>();
    final Random rnd = new Random();
    JsonObject cfg;
    int seq = 10000;

    Shop() throws Exception {
        cfg = JsonParser.parseString(Files.readString(Path.of(DATA))).getAsJsonObject();
        for (String k : cfg.keySet())
            if (cfg.get(k).isJsonArray()) {
                List<JsonObject> l = new ArrayList<>();
                cfg.getAsJsonArray(k).forEach(e -> l.add(e.getAsJsonObject()));
                t.put(k, l);
            }
        for (String k : List.of("orders", "carts", "favs", "money", "points", "withdrawals", "codes", "referrers", "shops"))
            t.putIfAbsent(k, new ArrayList<>());
        rows("users").forEach(u -> fill(u, USER));
        for (JsonObject p : rows("products")) {
            norm(p);
            if (s(p, "Status").equals("1") && d(p, "SerDeposit") == 0) {
                double dep = r2(count(p) * reward(p)), fee = i(p, "OneServiceFee") * count(p), used = r2(done(p) * reward(p));
                put(p, "SerDeposit", dep); put(p, "SerDepositSuccess", used); put(p, "SerDepositLeft", r2(dep - used));
                put(p, "ServiceFee", fee); put(p, "ServiceFeeSuccess", done(p) * i(p, "OneServiceFee")); put(p, "ServiceFeeLeft", fee - done(p) * i(p, "OneServiceFee"));
            }
        }
    }

    // ---- helpers
    static class Fail extends RuntimeException { Fail(String m) { super(m, null, false, false); } }
    static Fail fail(String m) { return new Fail(m); }
    static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    static double d(JsonObject o, String k) { try { return Double.parseDouble(s(o, k)); } catch (Exception e) { return 0; } }
    static int i(JsonObject o, String k) { return (int) d(o, k); }
    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    static String fmt(long ms) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(F); }
    static String now() { return fmt(System.currentTimeMillis()); }
    static long ms() { return System.currentTimeMillis(); }
    static void put(JsonObject o, String k, Object v) {
        if (v instanceof Number) o.addProperty(k, (Number) v); else o.addProperty(k, String.valueOf(v));
    }
    static JsonObject obj(Object... kv) { JsonObject o = new JsonObject(); for (int n = 0; n < kv.length; n += 2) put(o, (String) kv[n], kv[n + 1]); return o; }
    static JsonObject pick(JsonObject src, String... keys) { JsonObject o = new JsonObject(); for (String k : keys) o.add(k, src.has(k) ? src.get(k) : new JsonPrimitive("")); return o; }
    static void fill(JsonObject o, String template) {
        JsonParser.parseString(template).getAsJsonObject().entrySet().forEach(e -> { if (!o.has(e.getKey())) o.add(e.getKey(), e.getValue()); });
    }
    static String q(Map<String, String> p, String k) { return p.getOrDefault(k, "").trim(); }
    static String need(Map<String, String> p, String k, String msg) { String v = q(p, k); if (v.isEmpty()) throw fail(msg); return v; }
    static double num(Map<String, String> p, String k, String msg) {
        try { double v = Double.parseDouble(q(p, k)); if (v > 0) return v; } catch (Exception e) { }
        throw fail(msg);
    }
    static int opt(Map<String, String> p, String k, int def) { try { return Integer.parseInt(q(p, k)); } catch (Exception e) { return def; } }
    String id() { return String.valueOf(++seq); }
    List<JsonObject> rows(String table) { return t.get(table); }
    Stream<JsonObject> of(String table, String k, String v) { return rows(table).stream().filter(o -> s(o, k).equals(v)); }
    JsonObject find(String table, String k, String v) { return of(table, k, v).findFirst().orElse(null); }
    JsonObject own(String table, String k, String v, String ownerKey, JsonObject u, String msg) {
        JsonObject o = find(table, k, v);
        if (o == null || !s(o, ownerKey).equals(s(u, "UserId"))) throw fail(msg);
        return o;
    }
    static List<JsonObject> page(Stream<JsonObject> st, Map<String, String> p) {
        int n = Math.max(opt(p, "pageIndex", 1), 1), z = Math.max(opt(p, "pageSize", 30), 1);
        return st.skip((long) (n - 1) * z).limit(z).collect(Collectors.toList());
    }
    static Comparator<JsonObject> newest(String k) { return Comparator.comparingDouble((JsonObject o) -> d(o, k)).reversed(); }
    static JsonObject env(int code, String info, JsonElement obj, List<JsonObject> list) {
        JsonObject o = obj("Code", code, "Info", info);
        o.add("InfoObj", obj == null ? new JsonObject() : obj);
        JsonArray a = new JsonArray();
        if (list != null) list.forEach(a::add);
        o.add("InfoList", a);
        return o;
    }
    static JsonObject ok(String info) { return env(1, info, null, null); }
    static JsonObject ok(String info, JsonObject o) { return env(1, info, o, null); }
    static JsonObject list(List<JsonObject> l) { return env(1, "", null, l); }

    String state() {
        JsonObject o = new JsonObject();
        t.forEach((k, l) -> { JsonArray a = new JsonArray(); l.forEach(a::add); o.add(k, a); });
        o.add("lastCodes", new Gson().toJsonTree(codes));
        return o.toString();
    }

    // ---- request entry
    synchronized String handle(String path, Map<String, String> p) {
        String a = q(p, "action");
        JsonObject out;
        try {
            JsonObject u = find("users", "UserId", sessions.getOrDefault(q(p, "token"), "-"));
            boolean user = !path.equals("getdata") || !PUBLIC.contains(a);
            if (user && u == null) throw fail("token无效或已过期，请重新登录");
            out = act(a, path.equals("getdataseller"), p, u);
        } catch (Fail f) {
            out = env(0, f.getMessage(), a.equals("LoginIn") ? JsonNull.INSTANCE : null, null);
        }
        return out.toString();
    }

    JsonObject act(String a, boolean sel, Map<String, String> p, JsonObject u) {
        switch (a) {
            // accounts
            case "LoginIn": {
                String name = q(p, "pUserName");
                JsonObject v = byLogin(name);
                if (v == null) throw fail("账号不存在");
                if (s(v, "Pass").isEmpty() || !s(v, "Pass").equals(q(p, "pUserPass"))) throw fail("密码错误");
                return login(v);
            }
            case "LoginOther": {
                JsonObject v = rows("users").stream().filter(x -> x.getAsJsonArray("Binds").contains(new JsonPrimitive(bindKey(p)))).findFirst().orElse(null);
                if (v == null) throw fail("请先绑定手机号");
                return login(v);
            }
            case "LoginOtherRandSend": return ok(send(phone(q(p, "pPhone")), "login", ""));
            case "LoginOtherRandCheck": {
                String key = bindKey(p), ph = s(check(q(p, "pCheckId"), q(p, "pCode"), "login"), "To");
                JsonObject v = byLogin(ph);
                if (v == null) v = newUser(ph, "", q(p, "nickname"), q(p, "picurl"));
                v.getAsJsonArray("Binds").add(key);
                return login(v);
            }
            case "RegCheckAccount": free(phone(q(p, "pUserName"))); return ok("该手机号可以注册");
            case "RegPhoneSend": return ok(send(free(phone(q(p, "pPhone"))), "reg", ""));
            case "RegPhoneCheck": check(q(p, "pCheckId"), q(p, "pCode"), "reg"); return ok("验证成功");
            case "RegUserName": {
                JsonObject c = checked(q(p, "pCheckId"), "reg", "请先验证手机号");
                String nick = need(p, "pUserNick", "请输入昵称"), pass = pass(q(p, "pUserPass"));
                newUser(free(s(c, "To")), pass, nick, "");
                c.addProperty("Ok", 2);
                return ok("注册成功");
            }
            case "GetForgetCheck1": {
                JsonObject v = byLogin(q(p, "pUserName"));
                if (v == null) throw fail("账号不存在");
                return ok(send(q(p, "pUserName"), "forget", s(v, "UserId")));
            }
            case "GetForgetCheck2": check(q(p, "pCheckId"), q(p, "pRand"), "forget"); return ok("验证成功");
            case "GetForgetCheck3": {
                JsonObject c = checked(q(p, "pCheckId"), "forget", "请先验证验证码");
                put(find("users", "UserId", s(c, "UserId")), "Pass", pass(q(p, "pPass")));
                c.addProperty("Ok", 2);
                return ok("密码设置成功");
            }
            // browse
            case "GetAd0": return list(rows("ads").stream().limit(5).collect(Collectors.toList()));
            case "GetProductJxj":
                return list(live().filter(x -> i(x, "ProPushStyle") == 0).sorted(newest("Reward")).limit(6)
                        .map(x -> obj("ProID", s(x, "ProID"), "PicUrl", s(x, "PicUrl"), "Title", s(x, "Title"), "Count", count(x),
                                "CountLeft", left(x), "ProPushStyle", i(x, "ProPushStyle"))).collect(Collectors.toList()));
            case "GetPeopleCountQg": return ok(String.valueOf(rows("orders").stream().filter(o -> !tk(product(o))).map(o -> s(o, "BuyerId")).distinct().count()));
            case "GetProductTk": case "GetProductFl": {
                String style = a.equals("GetProductTk") ? "0" : q(p, "pStyle"), keys = q(p, "pKeys").toLowerCase();
                JsonObject c = q(p, "pClass").isEmpty() ? null : find("classes", "ForShort", q(p, "pClass"));
                if (c == null && !q(p, "pClass").isEmpty()) return list(List.of());
                return list(page(live().filter(x -> style.isEmpty() ? !tk(x) : s(x, "ProPushStyle").equals(style))
                        .filter(x -> c == null || classCode(x).startsWith(s(c, "ClassCode")))
                        .filter(x -> s(x, "Title").toLowerCase().contains(keys)).sorted(newest("RefleshAt")), p));
            }
            case "GetProductClass": {
                int n = opt(p, "pNum", 1);
                String code = q(p, "pCode");
                return list(rows("classes").stream().filter(c -> s(c, "ClassCode").length() == 2 * n && s(c, "ClassCode").startsWith(code)).collect(Collectors.toList()));
            }
            case "GetProductClassInfo": {
                JsonObject c = find("classes", "ClassID", q(p, "pClassId"));
                if (c == null) throw fail("分类不存在");
                return list(rows("classes").stream().filter(x -> s(c, "ClassCode").startsWith(s(x, "ClassCode")))
                        .sorted(Comparator.comparing(x -> s(x, "ClassCode").length())).collect(Collectors.toList()));
            }
            case "GetProduct": {
                if (sel) { JsonObject it = site(q(p, "pProUrl")); return ok("", obj("Title", s(it, "title"), "TitlePics", s(it, "titlePics"))); }
                JsonObject x = find("products", "ProID", q(p, "pProId"));
                if (x == null) throw fail("商品不存在");
                return ok("", x.deepCopy());
            }
            case "GetQuetions": return list(rows("questions"));
            // cart and favourites
            case "GetCartCount": return ok(String.valueOf(of("carts", "UserId", s(u, "UserId")).count()));
            case "AddCart": {
                JsonObject x = liveProduct(q(p, "pProId"));
                if (of("carts", "UserId", s(u, "UserId")).anyMatch(c -> s(c, "CartProId").equals(s(x, "ProID")))) throw fail("购物车中已有该商品");
                rows("carts").add(obj("CartId", id(), "UserId", s(u, "UserId"), "CartProId", s(x, "ProID"), "CartTime", now()));
                return ok("添加成功");
            }
            case "GetCart": return list(of("carts", "UserId", s(u, "UserId")).map(this::cartOut).collect(Collectors.toList()));
            case "DelCart": rows("carts").remove(own("carts", "CartId", q(p, "pCartId"), "UserId", u, "购物车中没有该商品")); return ok("删除成功");
            case "AddCartOrders": {
                String err = "";
                int made = 0;
                for (String cid : q(p, "pCartIds").split("\\|")) {
                    try {
                        JsonObject c = own("carts", "CartId", cid, "UserId", u, "购物车中没有该商品");
                        take(u, product(s(c, "CartProId")));
                        rows("carts").remove(c);
                        made++;
                    } catch (Fail f) { err = f.getMessage(); }
                }
                if (made == 0) throw fail(err.isEmpty() ? "请选择购买的商品！" : err);
                return ok(err.isEmpty() ? "下单成功" : "部分商品下单成功：" + err);
            }
            case "AddFavorite": {
                JsonObject x = liveProduct(q(p, "pProId"));
                if (of("favs", "UserId", s(u, "UserId")).anyMatch(f -> s(f, "FavProId").equals(s(x, "ProID")))) throw fail("您已收藏过该商品");
                rows("favs").add(obj("FavId", id(), "UserId", s(u, "UserId"), "FavProId", s(x, "ProID"), "FavTime", now()));
                return ok("收藏成功");
            }
            case "GetFavoriteCount": return ok(String.valueOf(of("favs", "UserId", s(u, "UserId")).count()));
            case "GetFavorite": return list(page(of("favs", "UserId", s(u, "UserId")).sorted(newest("FavId")).map(this::favOut), p));
            case "DelFavorite": rows("favs").remove(own("favs", "FavId", q(p, "pFavId"), "UserId", u, "收藏不存在")); return ok("删除成功");
            // orders (buyer and seller)
            case "OrderTkAdd": case "OrderFlAdd": {
                JsonObject x = liveProduct(q(p, "pProId"));
                if (tk(x) != a.equals("OrderTkAdd")) throw fail("商品类型不符");
                take(u, x);
                return ok(tk(x) ? "领取成功" : "下单成功");
            }
            case "GetOrderTk": case "GetOrderFl": {
                String style = q(p, "pStyle");
                int st = opt(p, "status", 0);
                return list(page(rows("orders").stream().filter(o -> s(o, sel ? "SellerId" : "BuyerId").equals(s(u, "UserId")))
                        .peek(this::tick).filter(o -> tk(product(o)) == a.equals("GetOrderTk") && (style.isEmpty() || s(product(o), "ProPushStyle").equals(style)))
                        .filter(o -> st == 0 || (st == 4 ? i(o, "Status") > 2 : i(o, "Status") == st - 1))
                        .sorted(newest("OrderID")).map(o -> orderOut(o, sel)), p));
            }
            case "OrderTkDel": case "OrderFlDel": {
                JsonObject o = order(p, u, sel);
                if (i(o, "Status") == 2) throw fail("订单已完成，不能关闭");
                if (i(o, "Status") < 2) addLeft(product(o), 1);
                rows("orders").remove(o);
                return ok("订单已关闭！");
            }
            case "OrderFlPost": {
                JsonObject o = order(p, u, false);
                if (i(o, "Status") != 0) throw fail("订单不是待购买状态");
                submitted(o, "WorkContent", need(p, "pOrderNum", "请输入淘宝订单号"));
                return ok("提交成功");
            }
            case "OrderTkPost": {
                JsonObject o = order(p, u, false);
                if (i(o, "Status") > 1) throw fail("订单已结束");
                String pics = need(p, "pWorkPics", "请上传完成报告图！");
                submitted(o, "WorkContent", need(p, "pWorkContent", "请输入报告文字！"));
                put(o, "WorkPics", pics); put(o, "WorkPicsTh", q(p, "pWorkPicsTh"));
                return ok("报告提交成功");
            }
            case "OrderTkRequirementStatusPost": {
                JsonObject o = order(p, u, false);
                if (i(o, "Status") != 0) throw fail("订单不是待推广状态");
                String[] f = s(o, "RequirementStatus").split("\\|");
                int n = opt(p, "pRequirementIndex", -1);
                if (n < 0 || n >= f.length) throw fail("推广要求不存在");
                f[n] = "1";
                put(o, "RequirementStatus", String.join("|", f));
                if (Arrays.stream(f).allMatch("1"::equals)) submitted(o, "WorkContent", "推广要求已全部完成");
                return ok("提交成功", obj("Status", i(o, "Status"), "LeftWorkTime", leftTime(o)));
            }
            case "OrderTkRebates": case "OrderFlRebates": {
                JsonObject o = order(p, u, true);
                if (i(o, "Status") > 1) throw fail("订单已结束");
                pay(o);
                return ok("发放成功");
            }
            // user centre
            case "GetUserInfo": {
                JsonObject o = u.deepCopy();
                HIDDEN.forEach(o::remove);
                return ok("", o);
            }
            case "UserEditHeadPic": put(u, "UserPicUrl", need(p, "pPicUrl", "请选择头像")); return ok(s(u, "UserPicUrl"));
            case "UserEditNick": put(u, "UserNick", need(p, "pUserNick", "请输入昵称")); return ok("修改成功");
            case "UserEditQq":
                if (!q(p, "pUserQq").matches("\\d{5,12}")) throw fail("QQ号码不正确");
                put(u, "UserQQ", q(p, "pUserQq")); return ok("修改成功");
            case "UserEditSex":
                if (!Set.of("男", "女", "保密").contains(q(p, "pUserSex"))) throw fail("性别不正确");
                put(u, "UserSex", q(p, "pUserSex")); return ok("修改成功");
            case "UserEditBorn": // stored as a date-time, like the other dates it hands out
                try { put(u, "UserBorn", LocalDate.parse(need(p, "pUserBorn", "请选择生日").split(" ")[0]).atStartOfDay().format(F)); }
                catch (java.time.format.DateTimeParseException e) { throw fail("生日格式不正确"); }
                return ok("修改成功");
            case "UserEditPass":
                if (!s(u, "Pass").equals(q(p, "pUserPassOld"))) throw fail("原密码不正确");
                put(u, "Pass", pass(q(p, "pUserPass1")));
                return ok("密码修改成功");
            case "UserBindEmailSend": {
                String m = q(p, "pUserEmail");
                if (!m.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("邮箱格式不正确");
                if (rows("users").stream().anyMatch(x -> s(x, "UserEmail").equalsIgnoreCase(m) && i(x, "IsLockEmail") == 1)) throw fail("该邮箱已被绑定");
                return ok(send(m, "email", s(u, "UserId")));
            }
            case "UserBindEmailCheck": put(u, "UserEmail", mine(check(q(p, "pCheckId"), q(p, "pUserEmailRand"), "email"), u)); put(u, "IsLockEmail", 1); return ok("邮箱绑定成功");
            case "UserBindPhoneSend": {
                String ph = phone(q(p, "pUserPhone"));
                if (byLogin(ph) != null) throw fail("该手机号已被使用");
                return ok(send(ph, "phone", s(u, "UserId")));
            }
            case "UserBindPhoneCheck": put(u, "UserPhone", mine(check(q(p, "pCheckId"), q(p, "pUserPhoneRand"), "phone"), u)); put(u, "IsLockPhone", 1); return ok("手机绑定成功");
            case "UserBindQue": {
                List<String> ids = List.of(q(p, "pQue1"), q(p, "pQue2"), q(p, "pQue3"));
                if (new HashSet<>(ids).size() < 3) throw fail("安全问题不能重复");
                JsonArray ans = new JsonArray();
                List<String> titles = new ArrayList<>();
                for (int n = 1; n <= 3; n++) {
                    JsonObject qu = find("questions", "QuestionId", ids.get(n - 1));
                    if (qu == null) throw fail("请选择安全问题");
                    titles.add(s(qu, "QuestionTitle"));
                    ans.add(need(p, "pAns" + n, "请输入答案"));
                }
                put(u, "Question", String.join("|", titles)); u.add("Answers", ans); put(u, "IsLockQuestion", 1);
                return ok(s(u, "Question"));
            }
            case "UserQueCheck": {
                if (i(u, "IsLockQuestion") != 1) throw fail("您还未设置安全问题");
                JsonArray ans = u.getAsJsonArray("Answers");
                int n = opt(p, "pAnsIndex", -1);
                if (n < 0 || n >= ans.size() || !ans.get(n).getAsString().equals(q(p, "pAns"))) throw fail("安全问题答案不正确");
                return ok("验证成功");
            }
            case "UserCheckQuePhoneSend": {
                String ph = i(u, "IsLockPhone") == 1 ? s(u, "UserPhone") : s(u, "UserName");
                if (!ph.matches("1\\d{10}")) throw fail("您还未绑定手机");
                return ok(send(ph, "que", s(u, "UserId")));
            }
            case "UserCheckQuePhone":
                mine(check(q(p, "pCheckId"), q(p, "pUserPhoneRand"), "que"), u);
                put(u, "Question", ""); u.add("Answers", new JsonArray()); put(u, "IsLockQuestion", 0);
                return ok("安全问题已解除");
            // money and points
            case "GetMoneyList": return list(page(of("money", "UserId", s(u, "UserId")).sorted(newest("MoneyId")), p));
            case "GetIntegralList": return list(page(of("points", "UserId", s(u, "UserId")).sorted(newest("IntegralId")), p));
            case "PayZfbGetAccount": return ok(s(cfg, "payAccount"));
            case "AddMoney": {
                String no = need(p, "pAliOrder", "请输入支付宝交易号");
                double v = num(p, "pAliNum", "请输入正确的充值金额");
                if (of("money", "AliOrder", no).findAny().isPresent()) throw fail("该支付宝交易号已提交");
                money(u, 0, "充值", "支付宝充值待确认", "交易号" + no + "，金额" + v + "元，未到账").addProperty("AliOrder", no);
                return ok("充值申请已提交，核实到账后计入余额");
            }
            case "ReMoneyZfbBind":
                put(u, "ReMoneyZfb", need(p, "pZfbAccount", "请输入支付宝账号"));
                put(u, "ZfbName", need(p, "pZfbRealName", "请输入真实姓名")); put(u, "IsLockZfb", 1);
                return ok("绑定成功");
            case "ReMoneyZfb": {
                if (i(u, "IsLockZfb") != 1) throw fail("请先绑定支付宝");
                double v = r2(num(p, "pZfbNum", "请输入正确的提现金额"));
                if (v > d(u, "UserSave")) throw fail("提现金额超过账户余额");
                money(u, -v, "提现", "提现到支付宝", s(u, "ReMoneyZfb"));
                rows("withdrawals").add(obj("ReMoneyId", id(), "UserId", s(u, "UserId"), "ReMoneyStyle", "支付宝", "ReMoneyState", "审核中",
                        "State", 1, "ReMoneyTime", now(), "ReMoneyNum", v, "ReMoneyFee", 0, "ReMoneyComOrder", ""));
                return ok(String.valueOf(d(u, "UserSave")));
            }
            case "GetReMoneyList": {
                int st = opt(p, "status", 0);
                return list(page(of("withdrawals", "UserId", s(u, "UserId")).filter(w -> st == 0 || i(w, "State") == st).sorted(newest("ReMoneyId")), p));
            }
            case "ReMoneyBak": {
                JsonObject w = own("withdrawals", "ReMoneyId", q(p, "pId"), "UserId", u, "提现记录不存在");
                if (i(w, "State") != 1) throw fail("该提现不能撤消");
                put(w, "State", 3); put(w, "ReMoneyState", "已撤消");
                money(u, d(w, "ReMoneyNum"), "提现撤消", "提现撤消退回", "提现编号" + s(w, "ReMoneyId"));
                return ok(String.valueOf(d(u, "UserSave")));
            }
            case "UserSign": {
                String day = LocalDate.now().toString();
                if (s(u, "SignDay").equals(day)) throw fail("今天已签到，明天再来吧");
                put(u, "SignDay", day);
                int add = cfg.get("signPoints").getAsInt();
                points(u, add, "每日签到", "签到奖励");
                return ok("签到成功", obj("UserInterval", d(u, "UserInterval"), "addInterval", add));
            }
            case "GetInviteList":
                return list(page(of("users", "ReferrerId", s(u, "UserId")).map(x -> pick(x, "UserName", "UserNick", "IsLockEmail", "RewardIntegral", "RewardMoney1", "RewardMoney2")), p));
            case "GetInviteInfo":
                return ok("", obj("PromUrl", "http://m.shop.example/reg?u=" + s(u, "UserId"), "PromQrcodeUrl", PIC + "qr" + s(u, "UserId") + ".png",
                        "PromCount", of("users", "ReferrerId", s(u, "UserId")).count()));
            // seller: shops and products
            case "GetShops": return list(of("shops", "UserId", s(u, "UserId")).map(x -> pick(x, "Id", "ShopName", "KeeperName", "ShopId", "AddTime", "RandCheck")).collect(Collectors.toList()));
            case "AddShopCheckUrl": { JsonObject it = site(q(p, "pProductUrl")); return ok("", obj("shopName", s(it, "shopName"), "keeper", s(it, "keeper"))); }
            case "AddShopUrl": {
                JsonObject it = site(q(p, "pProductUrl"));
                if (find("shops", "ShopId", s(it, "shopId")) != null) throw fail("该店铺已入驻");
                rows("shops").add(obj("Id", id(), "UserId", s(u, "UserId"), "ShopName", s(it, "shopName"), "KeeperName", s(it, "keeper"),
                        "ShopId", s(it, "shopId"), "ShopStyle", i(it, "shopStyle"), "AddTime", now(), "RandCheck", "已验证"));
                if (i(u, "UserGrade") < 0) { put(u, "UserGrade", 0); put(u, "UserGradeTime", now()); }
                return ok("店铺入驻成功");
            }
            case "GetProductPics": {
                JsonObject it = site(q(p, "pProUrl"));
                return ok("", obj("Title", s(it, "title"), "Price", d(it, "price"), "TitlePics", s(it, "titlePics"), "DesPics", s(it, "desPics")));
            }
            case "GetRequirements": return list(rows("requirements"));
            case "AddPro": return ok("商品保存成功", obj("ProID", s(addPro(u, p), "ProID")));
            case "GetProsTg": case "GetProsFl": {
                String style = a.equals("GetProsTg") ? "0" : q(p, "pStyle");
                int st = opt(p, "status", 0);
                return list(page(of("products", "SellerId", s(u, "UserId")).filter(x -> i(x, "Closed") == 0).peek(this::autoRefresh)
                        .filter(x -> style.isEmpty() ? !tk(x) : s(x, "ProPushStyle").equals(style))
                        .filter(x -> st == 0 || (st == 1 ? i(x, "Status") == 0 : st == 4 ? i(x, "Status") == 2
                                : i(x, "Status") == 1 && (i(x, "IsOnSale") == 1) == (st == 2)))
                        .sorted(newest("ProID")).map(x -> { JsonObject c = x.deepCopy(); put(c, "RequirementList", titles(x)); return c; }), p));
            }
            case "ProOnSale": {
                JsonObject x = mineP(u, p);
                if (i(x, "Status") != 1) throw fail("商品未上架");
                put(x, "IsOnSale", 1 - i(x, "IsOnSale"));
                return ok(i(x, "IsOnSale") == 1 ? "商品已重新上架" : "商品已下架");
            }
            case "ProClose": {
                JsonObject x = mineP(u, p);
                if (openOrders(x)) throw fail("商品还有未完成的订单，不能关闭");
                if (i(x, "Status") == 1) settle(u, x);
                put(x, "Closed", 1);
                return ok("商品已关闭");
            }
            case "ProReflesh": {
                JsonObject x = mineP(u, p);
                if (i(x, "Status") != 1 || i(x, "IsOnSale") != 1) throw fail("商品未上架，不能刷新排位");
                int cost = i(x, "ServiceReflesh");
                points(u, -cost, "刷新排位", s(x, "Title"));
                put(x, "RefleshAt", ms());
                return ok("刷新排位成功，消耗" + cost + "积分");
            }
            case "ProRefleshSet": {
                JsonObject x = mineP(u, p);
                int m = opt(p, "pTime", 0);
                if (s(x, "RefleshTimeOk").equals("1")) { put(x, "RefleshTimeOk", "0"); return ok("已停止自动刷新排位"); }
                if (m < 120 || m > 4320) throw fail("刷新间隔不正确");
                put(x, "RefleshTimeOk", "1"); put(x, "RefleshTimeRate", String.valueOf(m)); put(x, "RefleshAt", ms());
                return ok("自动刷新排位设置成功");
            }
            case "ProAddNew": {
                JsonObject x = mineP(u, p);
                if (i(x, "Status") == 1) throw fail("请先结算商品");
                for (String k : List.of("IsOnSale", "SerProductCheck", "IsProCleared", "CountSuccess", "CountSuccessBack", "SerDeposit", "SerDepositSuccess",
                        "SerDepositLeft", "ServiceFee", "ServiceFeeSuccess", "ServiceFeeLeft", "MoneyFee", "MoneyFeeSuccess", "MoneyFeeLeft")) put(x, k, 0);
                put(x, "Status", "0"); put(x, "ProClearTime", "");
                return ok("商品已转为待提交，可重新编辑");
            }
            case "ProPostCheck": return ok("提交上架成功", obj("SerProductCheck", postCheck(u, mineP(u, p), q(p, "pPayStyle").equals("1"))));
            case "ProClear": {
                JsonObject x = mineP(u, p);
                if (i(x, "Status") != 1) throw fail("商品未上架，无需结算");
                if (openOrders(x)) throw fail("商品还有未完成的订单，不能结算");
                settle(u, x);
                return ok("结算成功");
            }
            // seller: traffic tasks
            case "GetReferrer": {
                int st = opt(p, "status", 0), from = opt(p, "pFrom", 0);
                return list(page(of("referrers", "SellerId", s(u, "UserId")).filter(r -> from == 0 || i(r, "ReferrerFrom") == from - 1)
                        .filter(r -> st == 0 || i(r, "ReferrerState") == st - 1).sorted(newest("ReferrerId")), p));
            }
            case "GetReferrerPause": case "GetReferrerContinue": {
                JsonObject r = own("referrers", "ReferrerId", q(p, "mReferrerId"), "SellerId", u, "任务不存在");
                int from = a.equals("GetReferrerPause") ? 0 : 1;
                if (i(r, "ReferrerState") != from) throw fail(from == 0 ? "任务不在进行中" : "任务未暂停");
                put(r, "ReferrerState", 1 - from);
                return ok(from == 0 ? "任务已暂停" : "任务已继续");
            }
            case "AddReferrer": {
                String url = need(p, "mProUrl", "请输入您的宝贝链接！"), kw = need(p, "mKeyWord", "请输入关键词！");
                int views = opt(p, "mViews", 0);
                if (views <= 0) throw fail("请输入数量！");
                JsonObject it = site(url);
                int cost = (views + 9) / 10;
                points(u, -cost, "发布引流", s(it, "title"));
                rows("referrers").add(obj("ReferrerId", id(), "SellerId", s(u, "UserId"), "ReferrerTitle", s(it, "title"), "ReferrerProductId", s(it, "id"),
                        "ReferrerUrl", url, "ReferrerPicUrl", q(p, "mPicUrl").isEmpty() ? s(it, "titlePics").split("\\|")[0] : q(p, "mPicUrl"),
                        "ReferrerKeyWord", kw, "ReferrerTime", now(), "ReferrerShopName", s(it, "shopName"), "ReferrerKeeper", s(it, "keeper"),
                        "ReferrerRePushHour", "0", "ReferrerViews", views, "ReferrerViewsCom", 0, "ReferrerState", 0, "ReferrerRePush", 1,
                        "ReferrerFrom", opt(p, "mFrom", 1) == 0 ? 0 : 1));
                return ok("发布成功，消耗" + cost + "积分");
            }
            case "GetReferrerSetting": {
                JsonObject r = own("referrers", "ReferrerId", q(p, "mReferrerId"), "SellerId", u, "任务不存在");
                int n = opt(p, "mRePush", 0), h = opt(p, "mRePushHour", -1);
                if (n < 1 || n > 4 || h < 0 || h > 24) throw fail("设置不正确");
                put(r, "ReferrerRePush", n); put(r, "ReferrerRePushHour", String.valueOf(h));
                return ok("设置成功：每" + (h == 0 ? "天" : h + "小时") + "重复" + n + "次");
            }
            default: throw fail("未知的请求：" + a);
        }
    }

    // ---- accounts
    JsonObject byLogin(String name) {
        if (name.isEmpty()) return null;
        return rows("users").stream().filter(x -> s(x, "UserName").equals(name) || (i(x, "IsLockPhone") == 1 && s(x, "UserPhone").equals(name))
                || (i(x, "IsLockEmail") == 1 && s(x, "UserEmail").equalsIgnoreCase(name))).findFirst().orElse(null);
    }
    JsonObject login(JsonObject v) {
        String tok = UUID.randomUUID().toString().replace("-", "");
        sessions.put(tok, s(v, "UserId"));
        put(v, "LastLoginTime", s(v, "LoginTime")); put(v, "LastLoginAddress", s(v, "LoginAddress"));
        put(v, "LoginTime", now()); put(v, "LoginAddress", "本机");
        return ok("登录成功", obj("UserId", s(v, "UserId"), "UserName", s(v, "UserName"), "UserToken", tok));
    }
    JsonObject newUser(String phone, String pass, String nick, String pic) {
        JsonObject v = obj("UserId", id(), "UserName", phone, "Pass", pass, "UserNick", nick, "UserPicUrl", pic, "UserPhone", phone, "IsLockPhone", 1);
        fill(v, USER);
        rows("users").add(v);
        return v;
    }
    static String bindKey(Map<String, String> p) {
        String st = q(p, "style"), k = st.equals("2") ? q(p, "uid") : st.equals("0") && !q(p, "unionid").isEmpty() ? q(p, "unionid") : q(p, "openid");
        if (k.isEmpty()) throw fail("第三方登录信息不完整");
        return st + ":" + k;
    }
    static String phone(String ph) { if (!ph.matches("1\\d{10}")) throw fail("手机号码不正确"); return ph; }
    String free(String ph) { if (byLogin(ph) != null) throw fail("该手机号已注册"); return ph; }
    static String pass(String v) { if (v.length() < 6 || v.length() > 16) throw fail("密码长度为6-16位"); return v; }
    String send(String to, String kind, String userId) {
        String cid = UUID.randomUUID().toString().replace("-", ""), code = String.format("%06d", rnd.nextInt(1_000_000));
        rows("codes").add(obj("CheckId", cid, "To", to, "Code", code, "Kind", kind, "UserId", userId, "At", ms(), "Ok", 0));
        codes.put(to, code);
        return cid;
    }
    JsonObject check(String cid, String code, String kind) {
        JsonObject c = find("codes", "CheckId", cid);
        if (c == null || !s(c, "Kind").equals(kind) || i(c, "Ok") > 1) throw fail("请先获取验证码");
        if (ms() - (long) d(c, "At") > HOUR / 6) throw fail("验证码已过期，请重新获取");
        if (!s(c, "Code").equals(code)) throw fail("验证码错误");
        put(c, "Ok", kind.equals("reg") || kind.equals("forget") ? 1 : 2);
        return c;
    }
    JsonObject checked(String cid, String kind, String msg) {
        JsonObject c = find("codes", "CheckId", cid);
        if (c == null || !s(c, "Kind").equals(kind) || i(c, "Ok") != 1) throw fail(msg);
        return c;
    }
    String mine(JsonObject c, JsonObject u) { if (!s(c, "UserId").equals(s(u, "UserId"))) throw fail("验证码错误"); return s(c, "To"); }

    // ---- money and points
    JsonObject money(JsonObject u, double v, String style, String title, String note) {
        put(u, "UserSave", r2(d(u, "UserSave") + v));
        JsonObject r = obj("MoneyId", id(), "UserId", s(u, "UserId"), "MoneyStyle", style, "MoneyTitle", title, "MoneyTime", now(),
                "MoneyNote", note, "MoneyCount", r2(v), "MoneyLeft", d(u, "UserSave"));
        rows("money").add(r);
        return r;
    }
    void points(JsonObject u, double v, String title, String note) {
        if (d(u, "UserInterval") + v < 0) throw fail("积分不足，需要" + (int) -v + "积分");
        put(u, "UserInterval", r2(d(u, "UserInterval") + v));
        rows("points").add(obj("IntegralId", id(), "UserId", s(u, "UserId"), "IntegralTitle", title, "IntegralTime", now(),
                "IntegralStyle", v >= 0 ? "收入" : "支出", "IntegralNote", note, "IntegralCount", r2(v), "IntegralLeft", d(u, "UserInterval")));
    }

    // ---- products
    static boolean tk(JsonObject x) { return i(x, "ProPushStyle") == 0; }
    static int count(JsonObject x) { return i(x, tk(x) ? "Count" : "CountBack"); }
    static int left(JsonObject x) { return i(x, tk(x) ? "CountLeft" : "CountLeftBack"); }
    static int done(JsonObject x) { return i(x, tk(x) ? "CountSuccess" : "CountSuccessBack"); }
    static double reward(JsonObject x) { return d(x, tk(x) ? "Reward" : "RewardBack"); }
    static void addLeft(JsonObject x, int n) { put(x, tk(x) ? "CountLeft" : "CountLeftBack", left(x) + n); }
    JsonObject product(String id) { return find("products", "ProID", id); }
    JsonObject product(JsonObject order) { return product(s(order, "ProID")); }
    static boolean isLive(JsonObject x) { return x != null && i(x, "Closed") == 0 && i(x, "Status") == 1 && i(x, "IsOnSale") == 1 && i(x, "SerProductCheck") == 1; }
    Stream<JsonObject> live() { return rows("products").stream().filter(Shop::isLive).peek(this::autoRefresh); }
    JsonObject liveProduct(String id) { JsonObject x = product(id); if (!isLive(x)) throw fail("商品不存在或已下架"); return x; }
    JsonObject mineP(JsonObject u, Map<String, String> p) { JsonObject x = own("products", "ProID", q(p, "pProID"), "SellerId", u, "商品不存在"); if (i(x, "Closed") == 1) throw fail("商品已关闭"); return x; }
    String classCode(JsonObject x) { JsonObject c = find("classes", "ClassID", s(x, "ClassId")); return c == null ? "-" : s(c, "ClassCode"); }
    boolean openOrders(JsonObject x) { return of("orders", "ProID", s(x, "ProID")).peek(this::tick).anyMatch(o -> i(o, "Status") < 2); }
    void norm(JsonObject x) {
        fill(x, PRODUCT);
        if (d(x, "Price") <= 0) put(x, "Price", d(x, "ActPrice"));
        put(x, "Discount", d(x, "Price") > 0 ? Math.round(d(x, "ActPrice") / d(x, "Price") * 100) / 10.0 : 10);
        if (!x.has("PicUrlTh")) put(x, "PicUrlTh", s(x, "PicUrl"));
        if (!x.has("OtherPicTh")) put(x, "OtherPicTh", s(x, "OtherPic"));
    }
    void autoRefresh(JsonObject x) {
        long every = (long) d(x, "RefleshTimeRate") * 60_000;
        if (!s(x, "RefleshTimeOk").equals("1") || every <= 0 || ms() - (long) d(x, "RefleshAt") < every) return;
        JsonObject u = find("users", "UserId", s(x, "SellerId"));
        try { points(u, -i(x, "ServiceReflesh"), "自动刷新排位", s(x, "Title")); put(x, "RefleshAt", ms()); }
        catch (Fail f) { put(x, "RefleshTimeOk", "0"); }
    }
    JsonObject site(String url) {
        Matcher m = Pattern.compile("id=(\\d+)", Pattern.CASE_INSENSITIVE).matcher(url);
        while (m.find()) {
            String n = m.group(1);
            for (JsonObject it : rows("site")) if (s(it, "id").equals(n) || s(it, "shopId").equals(n)) return it;
        }
        throw fail(url.isEmpty() ? "请输入宝贝链接" : "未找到该宝贝或店铺，请检查链接");
    }
    JsonObject addPro(JsonObject u, Map<String, String> p) {
        JsonObject shop = of("shops", "UserId", s(u, "UserId")).filter(x -> s(x, "RandCheck").equals("已验证")).findFirst().orElse(null);
        if (shop == null) throw fail("请先入驻店铺");
        JsonObject x = q(p, "pProID").isEmpty() ? null : mineP(u, p);
        if (x != null && i(x, "Status") != 0) throw fail("商品已提交，不能修改");
        if (find("classes", "ClassID", q(p, "pClassId")) == null) throw fail("请选择商品分类");
        String url = need(p, "pUrl", "请输入宝贝链接"), style = q(p, "pProPushStyle");
        if (!Set.of("0", "1", "4").contains(style)) throw fail("商品类型不正确");
        JsonObject it;
        try { it = site(url); } catch (Fail f) { it = obj("id", "", "shopId", s(shop, "ShopId"), "shopName", s(shop, "ShopName"), "shopStyle", i(shop, "ShopStyle")); }
        if (find("shops", "ShopId", s(it, "shopId")) == null || !s(find("shops", "ShopId", s(it, "shopId")), "UserId").equals(s(u, "UserId"))) throw fail("该宝贝不属于您入驻的店铺");
        JsonObject n = x != null ? x : obj("ProID", id(), "SellerId", s(u, "UserId"), "AddTime", now());
        double act = num(p, "pActPrice", "请输入正确的价格");
        for (String k : List.of("ClassId", "Url", "Title", "Description")) put(n, k, need(p, "p" + k, "请填写完整的商品信息"));
        put(n, "PicUrl", q(p, "pPicUrl").isEmpty() ? s(it, "titlePics").split("\\|")[0] : q(p, "pPicUrl"));
        put(n, "ProPushStyle", Integer.parseInt(style));
        put(n, "OtherPic", q(p, "pPicUrls").isEmpty() ? s(n, "PicUrl") : q(p, "pPicUrls"));
        put(n, "ProductId", s(it, "id")); put(n, "ShopId", s(it, "shopId")); put(n, "ShopName", s(it, "shopName")); put(n, "ShopStyle", i(it, "shopStyle"));
        put(n, "ActPrice", act); put(n, "Price", d(it, "price") > 0 ? d(it, "price") : act);
        n.remove("PicUrlTh"); n.remove("OtherPicTh");
        if (style.equals("0")) {
            int c = (int) num(p, "pCount", "请输入份数！");
            double rw = 0;
            for (String rid : need(p, "pRequirementList", "请选择推广要求！").split("\\|")) {
                JsonObject r = find("requirements", "Id", rid);
                if (r == null) throw fail("推广要求不存在");
                rw += d(r, "Reward");
            }
            put(n, "Count", c); put(n, "CountLeft", c); put(n, "Reward", r2(rw));
            put(n, "RequirementList", q(p, "pRequirementList")); put(n, "RequirementStyle", opt(p, "pRequirementStyle", 0));
            put(n, "ShopWeixin", q(p, "pShopWeixin")); put(n, "RewardCheckStyle", opt(p, "pRewardCheckStyle", 0));
        } else {
            int c = (int) num(p, "pCountBack", "请输入份数！");
            double rw = r2(num(p, "pRewardBack", "请输入返现金额！"));
            if (rw > act) throw fail("返现金额不能高于商品价格");
            put(n, "CountBack", c); put(n, "CountLeftBack", c); put(n, "RewardBack", rw); put(n, "CountZero", opt(p, "pCountZero", 0));
            put(n, "SearchStyle", opt(p, "pSearchStyle", 0)); put(n, "SearchInfo", q(p, "pSearchInfo"));
        }
        norm(n);
        if (x == null) rows("products").add(n);
        return n;
    }
    int postCheck(JsonObject u, JsonObject x, boolean credit) {
        if (i(x, "Status") != 0) throw fail("商品已提交上架");
        int c = count(x);
        double dep = r2(c * reward(x)), fee = i(x, "OneServiceFee") * c, cash = r2(d(x, "OneMoneyFee") * c), save = d(u, "UserSave");
        double room = credit ? d(u, "UserCredit") - d(u, "UserCreditUsed") : 0;
        if (save + room < dep + cash) throw fail("账户存款和信用额度不足");
        points(u, -fee, "商品上架服务费", s(x, "Title"));
        double fromSave = Math.min(save, dep + cash);
        money(u, -fromSave, "支出", "商品上架托管", s(x, "Title") + (fromSave < dep + cash ? "，信用额度" + r2(dep + cash - fromSave) + "元" : ""));
        put(u, "UserCreditUsed", r2(d(u, "UserCreditUsed") + dep + cash - fromSave));
        put(x, "SerDeposit", dep); put(x, "SerDepositLeft", dep); put(x, "SerDepositSuccess", 0);
        put(x, "ServiceFee", fee); put(x, "ServiceFeeLeft", fee); put(x, "ServiceFeeSuccess", 0);
        put(x, "MoneyFee", cash); put(x, "MoneyFeeLeft", cash); put(x, "MoneyFeeSuccess", 0);
        put(x, "Status", "1"); put(x, "IsOnSale", 1); put(x, "SerProductCheck", 1); put(x, "RefleshAt", ms());
        put(x, tk(x) ? "CountLeft" : "CountLeftBack", c);
        return 1;
    }
    void settle(JsonObject u, JsonObject x) {
        double back = r2(d(x, "SerDepositLeft") + d(x, "MoneyFeeLeft"));
        if (back > 0) money(u, back, "收入", "商品结算退回", s(x, "Title"));
        if (d(x, "ServiceFeeLeft") > 0) points(u, d(x, "ServiceFeeLeft"), "商品结算退回", s(x, "Title"));
        for (String k : List.of("SerDepositLeft", "MoneyFeeLeft", "ServiceFeeLeft", "IsOnSale")) put(x, k, 0);
        put(x, "Status", "2"); put(x, "IsProCleared", 1); put(x, "ProClearTime", now());
    }

    // ---- orders
    void take(JsonObject u, JsonObject x) {
        if (!isLive(x)) throw fail("商品不存在或已下架");
        if (left(x) <= 0) throw fail(tk(x) ? "该商品已领完" : "该商品已售完");
        if (s(x, "SellerId").equals(s(u, "UserId"))) throw fail("不能领取自己的商品");
        if (of("orders", "ProID", s(x, "ProID")).peek(this::tick).anyMatch(o -> s(o, "BuyerId").equals(s(u, "UserId")) && i(o, "Status") < 2))
            throw fail("您已领取过该商品，请先完成订单");
        addLeft(x, -1);
        int n = tk(x) && !s(x, "RequirementList").isEmpty() ? s(x, "RequirementList").split("\\|").length : 0;
        rows("orders").add(obj("OrderID", id(), "ProID", s(x, "ProID"), "BuyerId", s(u, "UserId"), "SellerId", s(x, "SellerId"), "OrderTime", now(),
                "Deadline", ms() + 24 * HOUR, "PayAt", 0, "WorkTime", "", "SuccessTime", "", "FailureTime", "", "Status", 0, "WorkContent", "",
                "RequirementStatus", String.join("|", Collections.nCopies(n, "0")), "WorkPics", "", "WorkPicsTh", ""));
    }
    JsonObject order(Map<String, String> p, JsonObject u, boolean seller) {
        JsonObject o = own("orders", "OrderID", q(p, "pOrderId"), seller ? "SellerId" : "BuyerId", u, "订单不存在");
        tick(o);
        return o;
    }
    void submitted(JsonObject o, String k, String v) {
        put(o, k, v); put(o, "WorkTime", now()); put(o, "Status", 1); put(o, "PayAt", ms() + 72 * HOUR);
    }
    // an overdue pending order stays pending with no time left (LeftWorkTime 0) until the buyer or the seller closes it
    void tick(JsonObject o) {
        if (i(o, "Status") == 1 && ms() > d(o, "PayAt")) pay(o);
    }
    void pay(JsonObject o) {
        JsonObject x = product(o), buyer = find("users", "UserId", s(o, "BuyerId"));
        double v = reward(x), fee = i(x, "OneServiceFee"), cash = d(x, "OneMoneyFee");
        money(buyer, v, "收入", tk(x) ? "推广薪酬" : "购物返现", s(x, "Title"));
        put(x, "SerDepositLeft", r2(d(x, "SerDepositLeft") - v)); put(x, "SerDepositSuccess", r2(d(x, "SerDepositSuccess") + v));
        put(x, "ServiceFeeLeft", r2(d(x, "ServiceFeeLeft") - fee)); put(x, "ServiceFeeSuccess", r2(d(x, "ServiceFeeSuccess") + fee));
        put(x, "MoneyFeeLeft", r2(d(x, "MoneyFeeLeft") - cash)); put(x, "MoneyFeeSuccess", r2(d(x, "MoneyFeeSuccess") + cash));
        put(x, tk(x) ? "CountSuccess" : "CountSuccessBack", done(x) + 1);
        put(o, "Status", 2); put(o, "SuccessTime", now());
    }
    static long leftTime(JsonObject o) {
        double end = i(o, "Status") == 0 ? d(o, "Deadline") : i(o, "Status") == 1 ? d(o, "PayAt") : 0;
        return Math.max(0, ((long) end - ms()) / 1000);
    }
    JsonObject orderOut(JsonObject o, boolean seller) {
        JsonObject x = product(o), r = pick(o, "OrderID", "ProID", "OrderTime", "WorkTime", "SuccessTime", "FailureTime", "WorkContent", "Status",
                "RequirementStatus", "WorkPics", "WorkPicsTh");
        r.add(seller ? "BuyUserName" : "SellUserNick", new JsonPrimitive(s(find("users", "UserId", s(o, seller ? "BuyerId" : "SellerId")), seller ? "UserName" : "UserNick")));
        for (String[] k : new String[][]{{"ProPushStyle", "ProPushStyle"}, {"ProTitle", "Title"}, {"ProUrl", "Url"}, {"ProPicUrl", "PicUrl"},
                {"ProPrice", "Price"}, {"ActPrice", "ActPrice"}, {"Discount", "Discount"}, {"ProductId", "ProductId"}, {"ShopId", "ShopId"},
                {"ShopName", "ShopName"}, {"ShopStyle", "ShopStyle"}, {"RequirementStyle", "RequirementStyle"}, {"ShopWeixin", "ShopWeixin"},
                {"SearchStyle", "SearchStyle"}, {"SearchInfo", "SearchInfo"}}) r.add(k[0], x.get(k[1]));
        put(r, "Reward", reward(x)); put(r, "LeftWorkTime", leftTime(o));
        put(r, "RequirementList", titles(x));
        return r;
    }
    // a product's requirements, stored as Ids, by their titles (the seller and order screens find them by title)
    String titles(JsonObject x) {
        return Arrays.stream(s(x, "RequirementList").split("\\|")).map(id -> find("requirements", "Id", id))
                .filter(Objects::nonNull).map(q -> s(q, "Title")).collect(Collectors.joining("|"));
    }
    JsonObject cartOut(JsonObject c) {
        JsonObject x = product(s(c, "CartProId")), r = pick(x, "Title", "Url", "PicUrl", "Price", "ActPrice", "Discount");
        put(r, "CartId", s(c, "CartId")); put(r, "CartProId", s(c, "CartProId")); put(r, "CartTime", s(c, "CartTime"));
        put(r, "RebateBack", reward(x)); put(r, "CountLeftBack", left(x)); put(r, "Status", isLive(x) && left(x) > 0 ? 1 : 0);
        put(r, "CartSellerName", s(find("users", "UserId", s(x, "SellerId")), "UserNick")); put(r, "CartShopName", s(x, "ShopName"));
        return r;
    }
    JsonObject favOut(JsonObject f) {
        JsonObject x = product(s(f, "FavProId")), r = pick(x, "Title", "Url", "PicUrl", "Price", "ActPrice", "Discount", "CountLeft", "CountLeftBack");
        put(r, "FavId", s(f, "FavId")); put(r, "FavProId", s(f, "FavProId")); put(r, "FavTime", s(f, "FavTime"));
        put(r, "Rebate", d(x, "Reward")); put(r, "RebateBack", d(x, "RewardBack")); put(r, "FavStyle", tk(x) ? "0" : "1");
        return r;
    }

    // ---- outside services: Taobao suggestions, WeChat and Weibo
    synchronized String outside(String host, String path, Map<String, String> p) {
        if (host.equals("suggest.taobao.com")) {
            String kw = q(p, "q").toLowerCase();
            JsonArray res = new JsonArray();
            live().map(x -> s(x, "Title").replaceAll("[()]", "")).filter(ti -> !kw.isEmpty() && ti.toLowerCase().contains(kw)).distinct().limit(10)
                    .forEach(ti -> { JsonArray a = new JsonArray(); a.add(ti); a.add(String.valueOf(live().filter(x -> s(x, "Title").contains(ti)).count())); res.add(a); });
            JsonObject o = new JsonObject();
            o.add("result", res);
            return q(p, "callback") + "(" + o + ")";
        }
        // The Weibo branch never reads access_token and answers any request whose uid is in the
        // weibo table, unlike the Weibo API, which refuses a user lookup without a valid token.
        // Its user object also holds only id, idstr, name and avatar_hd, far fewer fields than
        // Weibo returns.
        if (host.equals("api.weibo.com")) {
            JsonObject w = find("weibo", "uid", q(p, "uid"));
            return w == null ? obj("error", "User does not exists!", "error_code", 20003).toString()
                    : obj("id", Long.parseLong(s(w, "uid")), "idstr", s(w, "uid"), "name", s(w, "name"), "avatar_hd", s(w, "avatar_hd")).toString();
        }
        // Every path on the WeChat host that does not end in /access_token is answered as the
        // userinfo call below. A refresh_token or token-check request therefore gets userinfo
        // handling, unlike WeChat, which serves those calls separately.
        if (path.endsWith("/access_token")) {
            // The code is only looked up in the wechat table and is never used up or timed out, so
            // the same code can be exchanged any number of times. WeChat accepts an authorization
            // code once, and only for a few minutes.
            JsonObject w = find("wechat", "code", q(p, "code"));
            if (w == null) return obj("errcode", 40029, "errmsg", "invalid code").toString();
            String tok = UUID.randomUUID().toString().replace("-", "");
            // Tokens stay in wxTokens for the life of this object, so one issued here never
            // expires despite the expires_in of 7200 seconds it reports. WeChat's own tokens stop
            // working after that time.
            wxTokens.put(tok, s(w, "openid"));
            JsonObject t = obj("access_token", tok, "expires_in", 7200, "refresh_token", UUID.randomUUID().toString().replace("-", ""),
                    "openid", s(w, "openid"), "scope", "snsapi_userinfo");
            if (w.has("unionid")) t.add("unionid", w.get("unionid"));
            return t.toString();
        }
        JsonObject w = find("wechat", "openid", q(p, "openid"));
        if (w == null || !q(p, "openid").equals(wxTokens.get(q(p, "access_token")))) return obj("errcode", 40001, "errmsg", "invalid credential").toString();
        // The profile holds only openid, nickname, sex, headimgurl and, when present, unionid.
        // WeChat's userinfo answer also carries province, city, country and privilege.
        JsonObject u = pick(w, "openid", "nickname", "sex", "headimgurl");
        if (w.has("unionid")) u.add("unionid", w.get("unionid"));
        return u.toString();
    }
}
