package pt.pelnonex.move_me3;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteDetailsAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.controllers.PassingInfoController;
import pt.pelnonex.move_me3.datatypes.FareTicket;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.SubPlanTrip;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.datatypes.Vehicle;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;

public class MapsFragment extends Fragment implements OnMapReadyCallback,
        LocationListener, SwipeRefreshLayout.OnRefreshListener,
        MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener, PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {

    public static PlanTrip planTripSelected;//viagem selecionada do Plantar Viagens
    private static boolean isLoadingLayout = true;


    /**
     * Handles a click on one of the calculated routes. A negative position does nothing. Otherwise
     * it switches the bottom sheet to the route details and redraws every calculated trip, with
     * the chosen one highlighted. It reads views through mFragment.getView(), so mFragment must be
     * set and its view created before this is called.
     */
    public static void onRouteDetailsClick(int position) {
        final ProgressBar loadingCircle = mFragment.getView().findViewById(R.id.progress_bar);

        if (position >= 0) {
            // Mudar de Tab
            mPrevTab = mCurrentTab;
            mCurrentTab = "PlanRouteDetails";

            //Setar o bottom sheet
            bottomSheetContentInflator();

            // The position indexes calculatedTrips directly, so it must be smaller than
            // calculatedTrips.size().
            PlanTrip tripSelected = MapsFragment.calculatedTrips.get(position);
            planTripSelected = tripSelected;

            // Remover todas as polylines das calculated trips
            for (Polyline pl : calculatedTripsPolyLines) {
                pl.remove();
            }
            calculatedTripsPolyLines.clear();

            PlanTrip pt;
            SubPlanTrip subPlanTrip;
            PassingInfo passingInfo;
            double passingInfoX;
            double passingInfoY;
            LatLng passingInfoLatLng;

            //Criar o path
            for (int i = calculatedTrips.size() - 1; i >= 0; i--) {
                pt = calculatedTrips.get(i);
                ArrayList<LatLng> pointsToDraw;
                for (int k = 0; k < pt.getSegments().size(); k++) {
                    pointsToDraw = new ArrayList<>();
                    subPlanTrip = pt.getSegments().get(k);
                    for (int j = 0; j < subPlanTrip.getPassings().size(); j++) {
                        passingInfo = subPlanTrip.getPassings().get(j);
                        // The coordinates arrive as strings that may use a comma as the decimal
                        // separator. parseDouble only accepts a dot, so "41,55" becomes "41.55";
                        // any other bad text throws NumberFormatException.
                        passingInfoX = Double.parseDouble(passingInfo.getX().replace(",", "."));
                        passingInfoY = Double.parseDouble(passingInfo.getY().replace(",", "."));
                        // X is used as the latitude and Y as the longitude.
                        passingInfoLatLng = new LatLng(passingInfoX, passingInfoY);
                        pointsToDraw.add(passingInfoLatLng);
                        // The selected trip gets a marker at the last passing of each segment
                        // except the final one, where the destination marker already stands. With
                        // 3 segments, markers go at the ends of segments 0 and 1.
                        if (i == position && k < pt.getSegments().size() - 1 && j == subPlanTrip.getPassings().size() - 1) { // Marker no fim de cada segmento intermedio da viagem selecionada
                            // Z-index 1000 keeps these markers above the selected polyline, which
                            // sits at 999.
                            calculatedTripsSelectedLineStops.add(mMap.addMarker(new MarkerOptions().position(passingInfoLatLng).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor(0.5f, 0.5f).zIndex(1000)));
                        }
                    }
                    //Desenhar a polyline do segmento
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .addAll(pointsToDraw)
                            .clickable(true);

                    final Polyline finalPolyline = mMap.addPolyline(polylineOptions);
                    if (i == position) {
                        finalPolyline.setZIndex(999);
                        finalPolyline.setColor(mFragment.getResources().getColor(R.color.opt_red));
                    } else {
                        finalPolyline.setColor(Color.GRAY);
                    }
                    calculatedTripsPolyLines.add(finalPolyline);
                }
            }

            // Inserir os markers das paragens entre a origem e o destino
            if (planTripMarkers.size() == 2) {
                Marker destinationMarker = planTripMarkers.get(1);
                planTripMarkers.remove(1);
                planTripMarkers.addAll(calculatedTripsSelectedLineStops);
                planTripMarkers.add(destinationMarker);
                onPlanRouteMarkersDetailsClick();
            }

            //Colocar icon certo
            //Colocar valores corretos nos campos do cabeçalho
            ImageView headerTripIconImage = mFragment.getView().findViewById(R.id.trip_header_icon);
            TextView headerDepartureLine = mFragment.getView().findViewById(R.id.trip_header_departure_line);
            TextView headerDepartureStop = mFragment.getView().findViewById(R.id.trip_header_departure_stop);
            TextView headerTripTime = mFragment.getView().findViewById(R.id.trip_header_trip_time);
            TextView headerTripPrice = mFragment.getView().findViewById(R.id.trip_header_trip_price);

            // A trip made of a single walking segment shows the walk icon and no line. Any other
            // trip shows the bus icon.
            if (planTripSelected.getSegments().size() == 1) {
                if (planTripSelected.getSegments().get(0).getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking) {
                    headerTripIconImage.setImageResource(R.drawable.ic_directions_walk_24);
                    headerDepartureLine.setVisibility(View.GONE);
                } else {
                    headerTripIconImage.setImageResource(R.drawable.ic_directions_bus_24);
                    headerDepartureLine.setVisibility(View.VISIBLE);
                }
            } else {
                headerTripIconImage.setImageResource(R.drawable.ic_directions_bus_24);
            }
            // The header shows the first line code that is not null, not the text "null" and not
            // empty. Finding one makes the line field visible again even after it was hidden
            // above.
            for (SubPlanTrip spt : planTripSelected.getSegments()) {
                if (spt.getLineCode() != null && !spt.getLineCode().equals("null") && !spt.getLineCode().isEmpty()) {
                    headerDepartureLine.setText(spt.getLineCode());
                    headerDepartureLine.setVisibility(View.VISIBLE);
                    break;
                }
            }

            // The destination name is what this header field shows.
            headerDepartureStop.setText(planTripSelected.getDestination().getName());
            headerDepartureStop.setVisibility(View.VISIBLE);
            //O tempo total da viagem sera o timestamp de chegada menos o de partida
            headerTripTime.setText(printDifferenceBetweenDates(planTripSelected.getDeparture(), planTripSelected.getArrival()));

            int bestFareTicketIndex;
            // The price is blanked first, so it stays empty when no ticket qualifies.
            headerTripPrice.setText("");
            ArrayList<FareTicket> planTripFareTickets = planTripSelected.getFareTickets();
            if (planTripFareTickets.size() > 0) {
                // Picks the ticket with the lowest comparison price. The strict "<" keeps the
                // earliest ticket on a tie.
                bestFareTicketIndex = 0;
                for (int j = 0; j < planTripFareTickets.size(); j++) {
                    if (planTripFareTickets.get(j).getPriceTotalForComparison() < planTripFareTickets.get(bestFareTicketIndex).getPriceTotalForComparison()) {
                        bestFareTicketIndex = j;
                    }
                }


                FareTicket bestFareTicket = planTripFareTickets.get(bestFareTicketIndex);

                // Walking segments are left out, because the fare is matched only against the
                // non-walking segments.
                ArrayList<SubPlanTrip> busesSubPlanTrips = new ArrayList<>();
                for (SubPlanTrip spt2 : planTripSelected.getSegments()) {
                    if (spt2.getMeanOfTransp() != SubPlanTrip.MeansOfTransport.Walking) {
                        busesSubPlanTrips.add(spt2);
                    }
                }
                // These size checks guard the get(0) and last-element reads in the stop match
                // below.
                if (busesSubPlanTrips.size() > 0 && busesSubPlanTrips.get(0).getPassings().size() > 0 && busesSubPlanTrips.get(busesSubPlanTrips.size() - 1).getPassings().size() > 0 && bestFareTicket.getTickets().size() > 0) {
                    // Tem de bater certo os stops iniciais e finais
                    if (busesSubPlanTrips.get(0).getPassings().get(0).getStopId() == bestFareTicket.getTickets().get(0).getFrom() && busesSubPlanTrips.get(busesSubPlanTrips.size() - 1).getPassings().get(busesSubPlanTrips.get(busesSubPlanTrips.size() - 1).getPassings().size() - 1).getStopId() == bestFareTicket.getTickets().get(bestFareTicket.getTickets().size() - 1).getTo()) {
                        // The price is shown only when the ticket chain starts at the first stop
                        // of the first non-walking segment and ends at the last stop of the last
                        // non-walking segment.
                        headerTripPrice.setText(bestFareTicket.getPriceString());
                    }
                }
            }

            planTripMarkersDetails.clear();
            RecyclerView planRouteDetailsList = mFragment.getView().findViewById(R.id.plan_route_details_recyclerView);
            // A new adapter is built on every click, so the details list always shows the segments
            // of the current selection.
            PlanRouteDetailsAdapter planRouteDetailsAdapter = new PlanRouteDetailsAdapter(null, mFragment.requireContext(), planTripSelected.getSegments());
            planRouteDetailsAdapter.submitList(planTripSelected.getSegments());

            if (planRouteDetailsList.getAdapter() != null) {
                planRouteDetailsList.setAdapter(planRouteDetailsAdapter);
                planRouteDetailsAdapter.notifyDataSetChanged();
            } else {
                planRouteDetailsList.setAdapter(planRouteDetailsAdapter);
            }

            // The flag is set back to true here, so the spinner is hidden after the first layout
            // of the new list.
            isLoadingLayout = true;
            planRouteDetailsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (MapsFragment.isLoadingLayout) {
                        loadingCircle.setVisibility(View.INVISIBLE);
                        MapsFragment.isLoadingLayout = false;
                    }
                    // The listener removes itself, so it runs for a single layout pass only.
                    planRouteDetailsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            stateController.controlState();
        }
    }

    /**
     * Each Update*Command below only forwards the communication result to its matching static post
     * handler.
     */
    public static class UpdateVehicleCommand implements Command<Vehicle> {
        @Override
        public void execute(CommunicationResult<Vehicle> p) {
            postGetVehicle(p);
        }
    }

    public static class UpdateTripCommand implements Command<List<Trip>> {
        @Override
        public void execute(CommunicationResult<List<Trip>> p) {
            postLoadTrip(p);
        }
    }

    public static class UpdateSearchedStopsCommand implements Command<List<Place>> {
        @Override
        public void execute(CommunicationResult<List<Place>> p) {
            postLoadStopsAndPoisByWord(p);
        }
    }

    public static class UpdateSaveNotificationCommand implements Command<List<Integer>> {

        @Override
        public void execute(CommunicationResult<List<Integer>> p) {
            postSaveNotification(p);
        }
    }

    public static class UpdateProvidersLogosCommand  implements Command< List<String>>{

        @Override
        public void execute(CommunicationResult<List<String>> p) {
            postLoadProvidersLogos(p);
        }
    }

    public static class UpdatePathsByLineCommand implements Command<List<Path>> {
        @Override
        public void execute(CommunicationResult<List<Path>> p) {
            postLoadPathsByLine(p);
        }
    }

    public static class UpdatePassingTimesForNearStopsAsyncCommand implements Command<List<MapPassingInfo>> {
        @Override
        public void execute(CommunicationResult<List<MapPassingInfo>> p) {
            postLoadPassingTimesForNearStop(p);
        }
    }

    public static class UpdatePassingTimesCommand implements Command<PassingInfoController.PassingInfoControllerResponse> {
        @Override
        public void execute(CommunicationResult<PassingInfoController.PassingInfoControllerResponse> p) {
            postLoadPassingTimes(p);
        }
    }

    public static class UpdateNearStopsCommand implements Command<List<Place>> {
        @Override
        public void execute(CommunicationResult<List<Place>> p) {
            postLoadNearStops(p);
        }
    }

    public static class UpdateNearPOIsCommand implements Command<List<Place>> {
        @Override
        public void execute(CommunicationResult<List<Place>> p) {
            postLoadNearPOIs(p);
        }
    }

    public static class UpdateEstimatedTripCommand implements Command<List<PassingInfo>> {
        @Override
        public void execute(CommunicationResult<List<PassingInfo>> p) {
            postLoadEstimatedTrip(p);
        }
    }

    public static class UpdateCalculateTripCommand implements Command<List<PlanTrip>> {
        @Override
        public void execute(CommunicationResult<List<PlanTrip>> p) {
            postCalculateTrip(p);
        }

    }

    public static class UpdateAllProvidersCommand implements Command<List<Provider>> {
        @Override
        public void execute(CommunicationResult<List<Provider>> p) {
            postLoadAllProviders(p);
        }
    }

    /**
     * These fields are static, so every instance of the fragment shares one map, one set of route
     * overlays and one tab state.
     */
    public static GoogleMap mMap;

    public static Fragment mFragment;

    public static ArrayList<Polyline> calculatedTripsPolyLines = new ArrayList<>();
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>(); // Markers para os stops se for paragens trip selecionado

    /**
     * Kept in order: origin first, destination last, and any intermediate stop markers in between.
     */
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>(); // Para marcar o local final e inicial do plan trip
    public static List<PlanTrip> calculatedTrips = new ArrayList<>(); // Lista de plan trip para desenhar no mapa o path dos trips
    public static ArrayList<String> planTripMarkersDetails = new ArrayList<>();
    public static Bitmap arrivalBitmap;

    public static String mCurrentTab = "";
    public static String mPrevTab = "";

    public static StateController stateController;
}
