package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the partners' car services behind the XML API: the my-car service (xml/mycar_login,
 * xml/mycar_list, xml/mycar_cancel). The dealer's customer cars (number, phone, name) are kept in
 * memory; a member logging in with a car's number and phone has it listed under the member's id
 * until the member cancels it. Every answer lists the member's cars. Zuttoride (xml/zuttoride_login):
 * its members (mobile, name) and their cars; a login with a member's mobile and name answers a
 * token and the member's cars. The Zuttoride market (xml/zuttoride_market_login): its accounts by login id and
 * password; a known one answers a token, and xml/zuttoride_member_info answers that account's member
 * number for the token. xml/mycar_mail records the member's my-car mail;
 * xml/mycar_ott_gnote hands out a one-time token for G-note.
 */
public class MyCarApi {
    /** The dealer's customer cars: [car id, number, phone, name]. */
    public final List<String[]> customerCars = new ArrayList<>();
    /** The car ids listed for each member (users_id). */
    public final Map<String, List<String>> memberCars = new LinkedHashMap<>();
    private int nextId = 500;

    /** A customer car of the dealer, as the dealer's own system holds it; returns its id. */
    public synchronized String addCustomerCar(String number, String phone, String name) {
        String id = "C" + nextId++;
        customerCars.add(new String[]{id, number, phone, name});
        return id;
    }

    /** Zuttoride members: [mobile, name, car name, car number] per car. */
    public final List<String[]> rideCars = new ArrayList<>();
    /** The mobiles that logged in, in order. */
    public final List<String> rideLogins = new ArrayList<>();

    /** The my-car mails sent (users_id, then the member's my-car login). */
    public final List<String> mails = new ArrayList<>();

    /** Zuttoride market (MyBike) accounts: login id to password; the ids that logged in, in order. */
    public final Map<String, String> marketAccounts = new LinkedHashMap<>();
    public final List<String> marketLogins = new ArrayList<>();

    synchronized String answer(String path, Map<String, String> query) {
        if (path.equals("/xml/zuttoride_market_login")) {
            String id = query.getOrDefault("login_id", "");
            boolean known = marketAccounts.containsKey(id) && marketAccounts.get(id).equals(query.get("password"));
            if (known) marketLogins.add(id);
            return "<zuttoride><result_code>" + (known ? "100" : "201") + "</result_code><token>"
                    + (known ? "market-" + id : "") + "</token><cars></cars></zuttoride>";
        }
        if (path.equals("/xml/zuttoride_login")) {
            StringBuilder cars = new StringBuilder();
            for (String[] car : rideCars) {
                if (car[0].equals(query.get("mobile")) && car[1].equals(query.get("user_name"))) {
                    cars.append("<resource><user_name>").append(car[1]).append("</user_name><car_name>").append(car[2])
                            .append("</car_name><car_number>").append(car[3]).append("</car_number></resource>");
                }
            }
            if (cars.length() > 0) rideLogins.add(query.get("mobile"));
            return "<zuttoride><result_code>" + (cars.length() > 0 ? "100" : "201") + "</result_code><token>"
                    + (cars.length() > 0 ? "ride-" + query.get("mobile") : "") + "</token><cars>" + cars + "</cars></zuttoride>";
        }
        if (path.equals("/xml/zuttoride_member_info")) {
            String id = query.getOrDefault("token", "").replaceFirst("^market-", "");
            boolean known = query.getOrDefault("token", "").startsWith("market-") && marketAccounts.containsKey(id);
            return "<zuttoride><result_code>" + (known ? "100" : "201") + "</result_code>"
                    + (known ? "<member><member_number>" + id + "</member_number></member>" : "") + "</zuttoride>";
        }
        List<String> cars = memberCars.computeIfAbsent(query.getOrDefault("users_id", ""), k -> new ArrayList<>());
        String code = "100";
        switch (path) {
            case "/xml/mycar_login": {
                String phone = query.getOrDefault("phone", "").replace("-", "");
                String[] found = null;
                for (String[] car : customerCars) {
                    if (car[1].equals(query.get("car_number")) && car[2].replace("-", "").equals(phone)) found = car;
                }
                if (found == null) code = "201";
                else if (!cars.contains(found[0])) cars.add(found[0]);
                break;
            }
            case "/xml/mycar_mail":
                mails.add(query.getOrDefault("users_id", "") + " " + query.getOrDefault("mycar", ""));
                break;
            case "/xml/mycar_ott_gnote":
                return "<ott><result_code>100</result_code><token>ott-" + query.getOrDefault("users_id", "") + "-" + nextId++ + "</token></ott>";
            case "/xml/mycar_cancel":
                if (!cars.remove(query.getOrDefault("car_id", ""))) code = "203";
                break;
            default:
                break;
        }
        StringBuilder xml = new StringBuilder("<mycar><result_code>" + code + "</result_code><cars>");
        for (String id : cars) {
            for (String[] car : customerCars) {
                if (car[0].equals(id)) {
                    xml.append("<resource><car_id>").append(car[0]).append("</car_id><car_number>").append(car[1])
                            .append("</car_number><car_name>").append(car[3]).append("</car_name></resource>");
                }
            }
        }
        return xml.append("</cars></mycar>").toString();
    }
}
